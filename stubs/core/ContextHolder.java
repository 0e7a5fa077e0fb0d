// Stand-in for the strongSwan engine's holder of the application context, which its certificate
// store (LocalCertificateStore) keeps its files under.
package core;

import android.content.Context;

public class ContextHolder {
    private static Context context;

    public static void init(Context context) {
        ContextHolder.context = context;
    }

    public static Context get() {
        return context;
    }
}
