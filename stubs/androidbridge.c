/* Stand-in for the strongSwan native library "androidbridge": empty, so that System.loadLibrary succeeds. */
