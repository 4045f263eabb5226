/* Stand-in for FMOD's native libraries (libfmod, libfmodstudio): they only have to load; the Java side (org.fmod.FMOD) calls nothing in them. */
int fmod_stand_in;
