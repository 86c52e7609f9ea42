/* Stand-in for the Android library libstatic-webp, built by gcc so that the library loads on this machine. */
int static_webp_stand_in(void) { return 0; }
