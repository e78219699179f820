package com.dralerio.djremixaw;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class Audio571735$19 implements Runnable
  {
  final Audio571735 owner;


  Audio571735$19(Audio571735 owner)
    {
    this.owner = owner;
    }


  @Override
  public final void run()
    {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
