package brivevel;

/**
 * Version contains the version number details
 * as system constants.
 */
public final class Version {
// MAJOR version of the system.  Increment this and restore everything
// else to 0 when a major addition is made, i.e. lots of new stuff
// or a big change which reorganises the thinking behind the
// application.
public static final String MAJOR_NUMBER = "2";
// MINOR version is the minor number, used for enhacements such as new
// features.
public static final String MINOR_NUMBER = "5";
// PATCH number is the minor-most number.  This will increment every time
// a patch is made and reset every time a minor change is made.  This
// number will be reset as BBC changes the site but the underlying application
// does not.
public static final String PATCH_NUMBER = "0";
// BUILD number will increment every build and reset when the PATCH changes.
// This will be build against one single bbc site version and increment
// as minor changes are made.
public static final String BUILD_NUMBER = "3";

/**
 * No constructor.
 */
private Version() {
}

/**
 * Builds "major.minor.patch Build n", for example "2.5.0 Build 3" from the constants above.
 */
public static String getVersion() {
StringBuffer sb = new StringBuffer();
    sb.append(MAJOR_NUMBER).append(".");
    sb.append(MINOR_NUMBER).append(".");
    sb.append(PATCH_NUMBER);
    sb.append(" Build ");
    sb.append(BUILD_NUMBER);
    return sb.toString();
}
}
