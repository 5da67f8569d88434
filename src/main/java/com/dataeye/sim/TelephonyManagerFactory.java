/*
 * Turns a service name into a TelephonyManager for SimIdentifiers. SpreadDoubleSim is treated as a
 * marker whose real name comes from PhoneFactory.getServiceName through reflection. Any failure is
 * logged and gives null.
 */
package com.dataeye.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

class TelephonyManagerFactory {
    public static TelephonyManager create(Context context,
										  String serviceName) {
        TelephonyManager tm = null;
        try {
            // A null serviceName throws here and is caught, which returns null.
            if (serviceName.equals("SpreadDoubleSim")) {
                Class phoneFactory = Class
                        .forName("com.android.internal.telephony.PhoneFactory");

                Method getServiceNameMethod = phoneFactory.getMethod("getServiceName",
                        new Class[]{String.class, Integer.TYPE});

                Object args[] = new Object[2];
                // Asks for the name of the phone service with index 1. Passing the Class object as
                // the receiver works only because invoke ignores the receiver when the method is
                // static.
                args[0] = "phone";
                args[1] = Integer.valueOf(1);
                serviceName = (String) getServiceNameMethod.invoke(phoneFactory,
                        args);

                tm = SimIdentifiers.getTelephonyManager(context,
                        serviceName);
                DebugLog.log("SPREAD_DOUBLE_SIM_SERVICE_NAME : " + serviceName);
            } else {
                tm = SimIdentifiers.getTelephonyManager(context,
                        serviceName);
            }
        } catch (Exception e) {
            DebugLog.log("Invoke TelephonyManagerFactory factory fail,"
                    + e.getMessage());
            tm = null;
        }
        return tm;
    }
}
