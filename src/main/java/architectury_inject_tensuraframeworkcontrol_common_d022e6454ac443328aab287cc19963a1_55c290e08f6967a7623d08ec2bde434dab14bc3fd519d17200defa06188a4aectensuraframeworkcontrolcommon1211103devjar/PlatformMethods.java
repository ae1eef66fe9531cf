package architectury_inject_tensuraframeworkcontrol_common_d022e6454ac443328aab287cc19963a1_55c290e08f6967a7623d08ec2bde434dab14bc3fd519d17200defa06188a4aectensuraframeworkcontrolcommon1211103devjar;

/**
 * Use this file to get the current target platform
 */
public final class PlatformMethods {

    public static String getCurrentTarget() {
        return "fabric";
    }

}
