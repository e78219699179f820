package com.dralerio.djremixaw;

/**
 * Track-info listener for one item; load errors only record the URL, other codes are ignored.
 */
final class Audio571735$16
implements TrackInfoLoader.Listener
  {
  final Audio571735 owner;
  final AudioItem item;


  Audio571735$16(Audio571735 owner, AudioItem item)
    {
    this.owner = owner;
    this.item = item;
    }


  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
    Audio571735.access$3300(owner, item, trackInfo);
    }


  @Override
  public final void onTrackInfoError(String url, int errorCode)
    {
    switch (errorCode)
      {
      // Both codes fall through to the same assignment; other codes leave lastInfoUrl unchanged.
      case -1:
      case -3:
        owner.lastInfoUrl = url;
      }
    }
  }
