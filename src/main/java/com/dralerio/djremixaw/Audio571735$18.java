package com.dralerio.djremixaw;

/**
 * Fallback with no tags: shows dialog 2 with only the item's title and description, and all other
 * fields cleared.
 */
final class Audio571735$18 implements Runnable
  {
  final Audio571735 owner;
  final AudioItem item;


  Audio571735$18(Audio571735 owner, AudioItem item)
    {
    this.owner = owner;
    this.item = item;
    }


  @Override
  public final void run()
    {
    owner.removeDialog(3);
    Audio571735.access$5300(owner);
    Audio571735.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio571735.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    }
  }
