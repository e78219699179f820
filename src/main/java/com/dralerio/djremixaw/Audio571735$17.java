package com.dralerio.djremixaw;

/**
 * Shows the tag-based track-info dialog for one item once its tags arrive.
 */
final class Audio571735$17
implements TrackTagsListener
  {
  final Audio571735 owner;
  final AudioItem item;


  Audio571735$17(Audio571735 owner, AudioItem item)
    {
    this.owner = owner;
    this.item = item;
    }


  @Override
  public final void onTrackTags(TrackTags info)
    {
    // Dialog 3 is closed before dialog 2 is shown with the new fields.
    owner.removeDialog(3);
    Audio571735.access$5300(owner);

    owner.trackInfoTitle = item.title;

    if (info != null)
      {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
      }
    else
      {
      // Without tags, empty strings are used so the dialog never shows values left from an earlier
      // track.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio571735.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio571735.access$5500(owner);
    owner.showDialog(2);
    }
  }
