package ds.cpuoverlay.xposed;

class Constants {
  /** The packages the app ships under; the module hooks these and grants them permissions. */
  static final String[] COOLTOOL_PACKAGE_NAMES = {"ds.cooltool", "ds.cpuoverlay"};
}
