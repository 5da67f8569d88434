/*
 * Collects the device ids and subscriber ids of a phone's SIM slots from every TelephonyManager it
 * can reach: one for each name in serviceNames, then several reflection-based dual-SIM lookups.
 * getDeviceIds passes type 0 to each lookup and getSubscriberIds passes type 1. Each lookup
 * returns only ids that pass isValidNumber, or null when it fails. The public methods merge all
 * candidates, check them again and drop duplicates through a HashMap, so the returned list has no
 * repeats and no set order. Reflection errors are logged through DebugLog and never reach the
 * caller.
 */
package com.dataeye.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimIdentifiers {
    /**
     * Both public methods try these names in turn. The last one is a marker that
     * TelephonyManagerFactory resolves by reflection instead of passing it to getSystemService.
     */
    private static String[] serviceNames = new String[] { "phone", "phone1", "phone2",
			"SpreadDoubleSim" };

    /**
     * Returns null when context is null, or when the service under that name is absent or is not a
     * TelephonyManager, so callers need only a null check.
     */
    static TelephonyManager getTelephonyManager(Context context,
												String serviceName) {
        TelephonyManager tm = null;
        if (context != null) {

            Object obj = context.getSystemService(serviceName);
            if (obj instanceof TelephonyManager) {
                tm = (TelephonyManager) obj;
            }
        }
		return tm;
    }

    /**
     * True when every character equals the first. An empty string counts as true and null as
     * false. For example, 000000000000000 gives true and 860000000000001 gives false.
     */
    private static Boolean isAllSameChar(String value) {
        if (value == null) {
            return false;
        }
        char c = '0';
        Boolean ret = true;
        if (value.length() > 0) {
            c = value.charAt(0);
        }
        for (int i = 0; i < value.length(); i++) {
            if (c != value.charAt(i)) {
				return false;
			}
		}
        return ret;
    }


    // Accepts ids of 11 to 19 characters that are not one repeated character.
    private static Boolean isValidNumber(String value) {
        Boolean ret = false;
        if (value == null) {

			return ret;
		}
        int length = value.length();
        // Length is measured before trimming, while the repeat test uses the trimmed value. For
        // example, a 10-character id fails, 1234567890123 passes, and 1111111111111 fails as one
        // repeated character.
        if ((length <= 10) || (length >= 20)|| isAllSameChar(value.trim())) {
			return ret.booleanValue();
		}
        return true;

    }

    /**
     * Candidates are gathered in candidateIds first, then filtered into map so each id appears
     * once. An id found both through a service name and through a reflection lookup is returned
     * only once.
     */
    public static List getDeviceIds(Context context) {
        Map map = new HashMap();
        List list = new ArrayList();
        List candidateIds = new ArrayList();
        String names[];
        int length = (names = serviceNames).length;
        for (int i = 0; i < length; i++) {

            String serviceName = names[i];
            // Names the device does not provide give null and are skipped.
            TelephonyManager telephonymanager = TelephonyManagerFactory.create(
					context, serviceName);

            if (telephonymanager != null) {
                String deviceId = telephonymanager.getDeviceId();

                // The untrimmed id is stored, but validity is judged on its trimmed form.
                if (deviceId != null && isValidNumber(deviceId.trim())) {
					candidateIds.add(deviceId);
				}
            }
        }

        // Each lookup below returns null on any failure. The null and size checks let one
        // unsupported lookup fail without affecting the others.
        List list2 = getQualcommSimNumbers(context, 0);
        if (list2 != null && list2.size() > 0) {
			candidateIds.addAll(list2);
		}
        List list3 = getMtkSimNumbers(context, 0);
        if (list3 != null && list3.size() > 0) {
			candidateIds.addAll(list3);
		}
        List list4 = getMtkSecondSimNumbers(context, 0);
        if (list4 != null && list4.size() > 0) {
			candidateIds.addAll(list4);
		}
        List list5 = getAndroidLSimNumbers(context, 0);
        if (list5 != null && list5.size() > 0) {
			candidateIds.addAll(list5);
		}
        Iterator iterator = candidateIds.iterator();
        // Loops until the iterator runs out. The HashMap keys act as a set, so duplicates from
        // different sources collapse to one entry.
        do {
            if (!iterator.hasNext()) {

				break;
			}
            String s2 = (String) iterator.next();
            if (s2 != null && isValidNumber(s2.trim())) {
				map.put(s2, "");
			}
        } while (true);

        String s3;
        // list.add is the loop's update step, so it runs after each key is read and every key is
        // copied exactly once.
        for (Iterator iterator1 = map.keySet().iterator(); iterator1
				.hasNext(); list.add(s3)) {
			s3 = (String) iterator1.next();
		}

        return list;
    }

    /**
     * Reads ids for slots 0 and 1 from the phone_msim service, using MSimTelephonyManager methods
     * found by reflection. Type 0 reads getDeviceId, type 1 reads getSubscriberId, and any other
     * type gives an empty list. Returns null when the class is missing, the service is absent or
     * any call throws, including when a slot returns null before trim.
     */
    public static List getQualcommSimNumbers(Context context,
											 int type) {
        try {
            Class msimClass = Class
					.forName("android.telephony.MSimTelephonyManager");
            Object msimManager = context.getSystemService("phone_msim");
            if (msimManager != null) {
				Object result;
				Object firstId;
				Object secondId;
				if (type == 0) {
					Method localDeviceId = msimClass.getMethod("getDeviceId",
							new Class[] { Integer.TYPE });
					Object firstArgs[] = new Object[1];
					firstArgs[0] = Integer.valueOf(0);
					firstId = ((String) localDeviceId.invoke(
							msimManager, firstArgs)).trim();
					Object secondArgs[] = new Object[1];
					secondArgs[0] = Integer.valueOf(1);
					secondId = ((String) localDeviceId.invoke(
							msimManager, secondArgs)).trim();
				}

				else if (type == 1){
                    Method localSUBSCRIBER = msimClass.getMethod("getSubscriberId", new Class[]{Integer.TYPE});
                    Object firstArgs[] = new Object[1];
                    firstArgs[0] = Integer.valueOf(0);
                    firstId =((String) localSUBSCRIBER.invoke(msimManager,
                             firstArgs)).trim();
                    Object secondArgs[] = new Object[1];
                    secondArgs[0] = Integer.valueOf(1);
                    secondId =((String) localSUBSCRIBER
                            .invoke(msimManager, secondArgs)).trim();
                } else{
                    firstId = "";
                    secondId = "";
                }

				// Each slot is added only if its id is valid, so the list holds zero, one or two
				// ids.
				result = new ArrayList();
                if (isValidNumber((String) firstId)) {
					((List) result).add(firstId);
				}
                if (isValidNumber((String) secondId)) {
					((List) result).add(secondId);
				}
                return (List) result;

            }
		} catch (Exception e) {
            DebugLog.log("getQualcommDoubleSimNumber : "
					+ e.getMessage());

        }

        return null;

    }



    /**
     * Calls the hidden TelephonyManager methods getDeviceIdGemini or getSubscriberIdGemini with
     * the slot numbers of both SIMs. Any type other than 0 or 1 leaves the method name empty, so
     * the lookup throws and the result is null, as it is for any other failure.
     */
    private static List getMtkSimNumbers(Context context,
										 int type) {
        try {
            TelephonyManager telephonyManager = getDefaultTelephonyManager(context);
            if (telephonyManager == null) {
				return null;
			}
            Class phone = Class
					.forName("com.android.internal.telephony.Phone");


            // Slot numbers start at 0 and 1 and are replaced by the Phone class constants when
            // those fields exist. If reading either field throws, both go back to 0 and 1 so the
            // pair stays consistent.
            Object GEMINI_SIM_1 = 0;
            Object GEMINI_SIM_2= 1;
            try
            {
				Field simField1 = phone.getField("GEMINI_SIM_1");
				simField1.setAccessible(true);
				GEMINI_SIM_1 = (Integer) simField1.get(null);

				Field simField2 = phone.getField("GEMINI_SIM_2");
				simField2.setAccessible(true);
				GEMINI_SIM_2 = (Integer) simField2.get(null);
			}
            catch (Exception fieldException) {
				GEMINI_SIM_1 = 0;
				GEMINI_SIM_2 = 1;
			}


            String method = "";
            Object firstId = "";
            Object secondId = "";
            if (type == 0) {
				method = "getDeviceIdGemini";
			}
            else if (type == 1) {
				method = "getSubscriberIdGemini";
			}

            // getDeclaredMethod finds only methods declared on TelephonyManager itself, not
            // inherited ones.
            Method m_getId = TelephonyManager.class.getDeclaredMethod(
					method, new Class[] { Integer.TYPE });

            firstId = ((String) m_getId.invoke(telephonyManager,
					new Object[] { GEMINI_SIM_1 })).trim();
            secondId = ((String) m_getId.invoke(telephonyManager,
					new Object[] { GEMINI_SIM_2 })).trim();
            List list = new ArrayList();
            if (isValidNumber((String) firstId)) {
				list.add(firstId);
			}
            if (isValidNumber((String) secondId)) {
				list.add(secondId);
			}
            return list;

        } catch (Exception e) {
            DebugLog.log("getMtkDoubleSimNumber : "
					+ e.getMessage());

        }
        return null;

    }


    /**
     * Same lookup as getTelephonyManager, with the fixed name phone.
     */
    private static TelephonyManager getDefaultTelephonyManager(
			Context context) {
        TelephonyManager tm = null;
        if (context == null) {
			return tm;
		}
        Object obj = context.getSystemService("phone");
        if (obj instanceof TelephonyManager) {
			tm = (TelephonyManager) obj;
		}
        return tm;
    }

    /**
     * Gets one TelephonyManager per slot from the static getDefault(int) method and reads the id
     * from each; invoke ignores its receiver for a static method. Returns null on any failure,
     * including a null manager or a null id.
     */
    private static List getMtkSecondSimNumbers(Context context,
											   int type)
    {
        try
        {
            TelephonyManager tm = getDefaultTelephonyManager(context);
            if (tm == null) {
                return null;
            }


            Class phoneClass = Class.forName("com.android.internal.telephony.Phone");

            Object GEMINI_SIM_1 = 0;
            Object GEMINI_SIM_2 = 1;
            try
            {
                Field simField1 = phoneClass.getField("GEMINI_SIM_1");
                simField1.setAccessible(true);
                GEMINI_SIM_1 = ((Integer)simField1.get(null));

                Field simField2 = phoneClass.getField("GEMINI_SIM_2");
                simField2.setAccessible(true);
                GEMINI_SIM_2 = ((Integer)simField2.get(null));
            }
            catch (Exception fieldException)
            {
                GEMINI_SIM_1 = 0;
                GEMINI_SIM_2 = 1;
            }


            Method method = TelephonyManager.class.getMethod("getDefault", int.class);

            TelephonyManager firstManager = (TelephonyManager)method.invoke(tm, GEMINI_SIM_1);
            TelephonyManager secondManager = (TelephonyManager)method.invoke(tm, GEMINI_SIM_2);
            String firstId;
            String secondId;
            // Any type other than 0 or 1 leaves both ids empty, which gives an empty list.
            if (type == 0) {
                firstId = firstManager.getDeviceId().trim();
                secondId = secondManager.getDeviceId().trim();
            } else if (type == 1) {
                firstId = firstManager.getSubscriberId().trim();
                secondId = secondManager.getSubscriberId().trim();
            } else {
                secondId = "";
                firstId = "";
            }



            List resultList = new ArrayList();
            if (isValidNumber(firstId)) {
                resultList.add(firstId);
            }
            if (isValidNumber(secondId)) {
                resultList.add(secondId);
            }
            return resultList;

        }
        catch (Exception e)
        {
            DebugLog.log("getMtkSecondDoubleSimNumber : " +
                    e.getMessage());
        }
        return null;
    }

    /**
     * Calls getDeviceId(int) or getSubscriberId(int) on the default TelephonyManager with slot ids
     * read from PhoneConstants, falling back to 0 and 1. An unknown type skips the calls and
     * leaves both ids empty, which gives an empty list.
     */
    private static List getAndroidLSimNumbers(Context context, int type) {

        try {
            TelephonyManager tm = getDefaultTelephonyManager(context);
            if (tm == null) {
                return null;
            }
            Class<?> phoneConstantsClass = Class.forName("com.android.internal.telephony.PhoneConstants"); // 通过反射得到内部常量
            Integer SIM1 = 0;
            Integer SIM2 = 1;
            try {
                Field ID1 = phoneConstantsClass.getField("SIM_ID_1");
                ID1.setAccessible(true);
                SIM1 = (Integer) ID1.get(null);
                Field ID2 = phoneConstantsClass.getField("SIM_ID_2");
                ID2.setAccessible(true);
                SIM2 = (Integer) ID2.get(null);
            } catch (Exception e) {
                SIM1 = 0;
                SIM2 = 1;
            }
            String m_getDeviceId1 = "";
            String m_getDeviceId2 = "";
            if (type == 0) {
                Method m_getDeviceId = TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class);
                m_getDeviceId1 = ((String) m_getDeviceId.invoke(tm, SIM1)).trim();
                m_getDeviceId2 = ((String) m_getDeviceId.invoke(tm, SIM2)).trim();

            } else if (type == 1) {
                Method m_getDeviceId = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
                m_getDeviceId1 = ((String) m_getDeviceId.invoke(tm, SIM1)).trim();
                m_getDeviceId2 = ((String) m_getDeviceId.invoke(tm, SIM2)).trim();

            }
            List arrayList = new ArrayList();
            if (isValidNumber(m_getDeviceId1)) {
                arrayList.add(m_getDeviceId1);
            }
            if (isValidNumber(m_getDeviceId2)) {
                arrayList.add(m_getDeviceId2);
            }
            return arrayList;
        } catch (Exception e) {
            DebugLog.log("getAndroidLDoubleSimNumber : " + e.getMessage());
        }
        return null;
    }

    /**
     * Mirrors getDeviceIds but uses type 1 throughout, so every source is asked for subscriber ids
     * instead of device ids. The same validation and removal of duplicates apply.
     */
    public static List getSubscriberIds(Context context) {

        Map subscriberId_map = new HashMap();
        List list = new ArrayList();
        List list_subscriberId = new ArrayList();

        int i = 0;
        for (int len = serviceNames.length; i < len; i++) {
            String serviceName = serviceNames[i];
            TelephonyManager telephonymanager = TelephonyManagerFactory.create(
					context, serviceName);
            if (telephonymanager != null) {
                String subscriber_id = telephonymanager.getSubscriberId();
                if ((subscriber_id != null)
						&& (isValidNumber(subscriber_id.trim()) )) {
					list_subscriberId.add(subscriber_id);
				}

            }
        }

        List arraylist = getQualcommSimNumbers(context, 1);
        if ((arraylist != null) && (arraylist.size() > 0)) {
			list_subscriberId.addAll(arraylist);
		}


        List list1 = getMtkSimNumbers(context, 1);
        if ((list1 != null) && (list1.size() > 0)) {
			list_subscriberId.addAll(list1);
		}


        List list2 = getMtkSecondSimNumbers(context, 1);
        if ((list2 != null) && (list2.size() > 0)) {
			list_subscriberId.addAll(list2);
		}

        List list3 = getAndroidLSimNumbers(context, 1);
        if ((list3 != null) && (list3.size() > 0)) {
			list_subscriberId.addAll(list3);
		}


        // The keys of subscriberId_map act as a set. The returned list holds each valid id once,
        // in the map's iteration order.
        for (Iterator iterator = list_subscriberId.iterator(); iterator.hasNext();)
        {
            String s1 = (String)iterator.next();
            if ((s1 != null) && (isValidNumber(s1.trim()))) {
                subscriberId_map.put(s1, "");
            }
        }

        String s2;
        for (Iterator iterator = subscriberId_map.keySet().iterator(); iterator.hasNext(); list.add(s2)) {

            s2 = (String)iterator.next();
        }

        return list;
    }

}
