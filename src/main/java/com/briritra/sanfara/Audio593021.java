package com.briritra.sanfara;

/** A screen whose own code is not in the tree: only what its track-info helper files use. */
public class Audio593021 extends TrackInfoActivity {
}
