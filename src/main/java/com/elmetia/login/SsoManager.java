/*
 * Keeps a list of sign-in accounts in an encrypted file under the app's files directory, with a
 * separate directory for each region and for test mode. loadAccounts reads and decrypts the file
 * once into a static list, and later calls answer from that list. saveAccount, updateAccount and
 * removeAccount find an entry by platformLoginCode, move it or drop it, and pass the list to
 * writeAccounts, which encrypts and rewrites the file or deletes it when the list is empty. Save,
 * update and async load run on the ThreadPool executor, and all static methods lock on the class.
 */
package com.elmetia.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.CryptoUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyUtil;
import com.lanvotec.util.ThreadPool;
import com.elmetia.core.RegionHelper;
import com.elmetia.model.AccountEntry;
import com.elmetia.model.CheckableItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SsoManager {
	/**
	 * Filled by the first successful file read. loadAccounts returns this same list when justValid
	 * is false, so callers that edit that list also change the cache before it is written out.
	 */
	private static ArrayList<AccountEntry>   loadedAccounts;
	/**
	 * Shared result list for justValid reads from the cache. Each such call clears and refills it,
	 * so a list handed out earlier changes under its holder.
	 */
	private static ArrayList<AccountEntry>   enabledAccounts;

	private static String getCryptKey() {
		String key = KeyUtil.getKey("lanvotec-anroid-sdk");
		return key;
	}
	
	/**
	 * Returns the directory path ending in a slash, creating it first if needed, or null when
	 * mkdirs fails. Callers append ".ktsso" to get the file path.
	 */
	private static String getAccountDir(Context context) {
		String accountDir = "";

		// 区域0为中国区
		boolean isInternational = (RegionHelper.getRegion() != 0);
		
		// Test mode picks the test subtree, so test and live accounts stay in separate files. For
		// example, a non-zero region in test mode gives the files directory plus
		// "/.elmetia/.sso/test/.international/".
		boolean isTestAddress = RegionHelper.isTestMode(context);
		
		if (isTestAddress) {
			if (isInternational) {
				accountDir = "/.elmetia/.sso/test/.international/";
			} else {
				accountDir = "/.elmetia/.sso/test/.china/";
			}
		} else {
			if (isInternational) {
				accountDir = "/.elmetia/.sso/.international/";
			} else {
				accountDir = "/.elmetia/.sso/.china/";
			}
		}
		// The app's own files: shared storage would let other apps read and replace the accounts.
		String rootDir = context.getFilesDir() + accountDir;
		File dirFile = new File(rootDir);
		boolean exist = dirFile.exists();
		if (!exist) {
			boolean success = dirFile.mkdirs();
			if (success) {
				return rootDir;
			} else {
				return null;
			}
		} else {
			return rootDir;
		}
	}

	/**
	 * Builds {"accounts":[...],"version":"1.0"} from each entry's toJson and then encrypts the
	 * string. Returns null for a null or empty list, or when any step throws.
	 */
	private static String serialize(ArrayList<AccountEntry> accounts) {
		String content = null;
		try {
			if (accounts != null && !accounts.isEmpty()) {
				long time = System.currentTimeMillis();
				JSONObject root = new JSONObject();
				JSONArray ary = new JSONArray();
				for (AccountEntry entry : accounts) {
					ary.put(entry.toJson());
				}
				root.put("accounts", ary);
				root.put("version", "1.0");
				content = root.toString();
				KTLog.d("KTSSOManager", "sso.serialize:time="
						+ (System.currentTimeMillis() - time));
				time = System.currentTimeMillis();
				content = CryptoUtil.encrypt(content, getCryptKey());
				KTLog.d("KTSSOManager", "sso.encrypt: time ="
						+ (System.currentTimeMillis() - time));
			}
		} catch (Exception e) {
			content = null;
			KTLog.d("KTSSOManager", "", e);
		}
		return content;
	}

	/**
	 * 加载账户，因为考虑账户存取的加解密，以及为了线程的安全，此方法为同步方法
	 */
	public synchronized static ArrayList<AccountEntry> loadAccounts(
			Context context, boolean justValid) {
		// Only the first call reads the disk. Once loadedAccounts is set, the file is never read
		// again.
		if (loadedAccounts == null) {
			String acctDir = getAccountDir(context);
			if (TextUtils.isEmpty(acctDir)) {
				return null;
			}
			long time = System.currentTimeMillis();
			acctDir = acctDir + ".ktsso";
			File file = new File(acctDir);
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(file);
					DataInputStream dis = new DataInputStream(fis);
					// The file holds one modified-UTF string written by writeUTF in writeAccounts,
					// so both methods must keep the same format.
					String content = dis.readUTF();
					dis.close();
					fis.close();
					loadedAccounts = deserialize(content);
					ArrayList<AccountEntry> accounts = loadedAccounts;
					// On this first read, filtering works on a copy, so the cache still keeps
					// entries whose verify count is zero or less.
					if (justValid) {
						accounts = new ArrayList<AccountEntry>(loadedAccounts);
						int length = accounts.size();
						// Stepping i back and shrinking length after a removal keeps the next
						// element from being skipped. For example, counts [0,0,3] remove index 0
						// twice and keep the 3.
						for (int i = 0; i < length; i++) {
							if (accounts.get(i).getVerifyCount() <= 0) {
								accounts.remove(i);
								i--;
								length--;
							}
						}
					}
					KTLog.d("KTSSOManager", "sso.load,time="
							+ (System.currentTimeMillis() - time));
					// An empty result becomes null here, while the cached paths below may return
					// an empty list.
					return accounts.isEmpty() ? null : accounts;
				} catch (Exception e) {
					KTLog.d("KTSSOManager", "", e);
				}
			}

		} else {
			if (justValid) {
				if (enabledAccounts != null) {
					enabledAccounts.clear();
				} else {
					enabledAccounts = new ArrayList<AccountEntry>();
				}
				int count = loadedAccounts.size();
				for (int i = 0; i < count; i++) {
					AccountEntry entry = loadedAccounts.get(i);
					if (entry.getVerifyCount() > 0) {
						enabledAccounts.add(entry);
					}
				}
				return enabledAccounts;
			}
		}
		return loadedAccounts;
	}

	/**
	 * Reverses serialize: it decrypts, then accepts only version "1.0". Empty input, any other
	 * version or an exception gives null. A missing "accounts" array gives an empty list.
	 */
	private static ArrayList<AccountEntry> deserialize(String content) {
		if (!TextUtils.isEmpty(content)) {
			try {
				long time = System.currentTimeMillis();
				content = CryptoUtil.decrypt(content, getCryptKey());
				KTLog.d("KTSSOManager", "sso.decrypt: time ="
						+ (System.currentTimeMillis() - time));
				time = System.currentTimeMillis();
				boolean valid = false;
				JSONObject obj = new JSONObject(content);
				String version = obj.optString("version");
				if ("1.0".equals(version)) {
					valid = true;
				}
				if (valid) {
					JSONArray ary = obj.optJSONArray("accounts");
					ArrayList<AccountEntry> accounts = new ArrayList<AccountEntry>();
					if (ary != null && ary.length() > 0) {
						int length = ary.length();
						AccountEntry entry = null;
						for (int i = 0; i < length; i++) {
							entry = new AccountEntry();
							JSONObject item = ary.optJSONObject(i);
							entry.fromJSON(item, null);
							accounts.add(entry);
						}
					}

					KTLog.d("KTSSOManager", "sso.deserialize: time ="
							+ (System.currentTimeMillis() - time));
					return accounts;
				}
			} catch (Exception e) {
				KTLog.d("KTSSOManager", "", e);
			}
		}
		return null;
	}

	/**
	 * Accepts only a user with a non-empty platformLoginCode and an empty snsType.
	 */
	private static boolean isValidAccount(CheckableItem user) {
		boolean valid = true;
		if (user != null) {
			boolean hasSnsUserId = !TextUtils.isEmpty(user.snsType);
			boolean hasAccount = !TextUtils.isEmpty(user.platformLoginCode);
			if (!hasAccount || hasSnsUserId) {
				valid = false;
			}
		} else {
			valid = false;
		}
		return valid;
	}

	/**
	 * 保存用户登录信息,此方法为同步方法以便保持线程之间的安全
	 * 
	 * @param context
	 * @param user
	 */
	public synchronized static void saveAccount(final Context context,
			final CheckableItem user) {
		// The method returns at once. The task takes the class lock again when it calls
		// loadAccounts and writeAccounts.
		ThreadPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				boolean validUser = isValidAccount(user);
				if (!validUser) {
					return;
				}
				ArrayList<AccountEntry> accounts = loadAccounts(context, false);
				if (accounts == null) {
					accounts = new ArrayList<AccountEntry>();
				}
				int index = -1;
				int i = 0;
				for (AccountEntry entry : accounts) {
					if (entry.user.platformLoginCode.equals(user.platformLoginCode)) {
						index = i;
						break;
					}
					i++;
				}
				// Entries are kept most recent first. A new account goes to the front. An existing
				// one is removed, given the new user, has its counters reset and goes back to the
				// front.
				if (index == -1) {
					AccountEntry entry = new AccountEntry();
					entry.user = user;
					accounts.add(0, entry);
				} else {
					AccountEntry entry = accounts.remove(index);
					entry.user = user;
					entry.resetCounters();
					accounts.add(0, entry);
				}
				writeAccounts(context, accounts);
			}

		});
	}

	/**
	 * @param context
	 * @param entry
	 */
	public synchronized static void updateAccount(final Context context,final AccountEntry entry){
		if(entry==null||entry.user==null){
			return;
		}
		ThreadPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				boolean validUser = isValidAccount(entry.user);
				if (!validUser) {
					return;
				}
				
				ArrayList<AccountEntry> accounts = loadAccounts(context, false);
				if (accounts == null) {
					accounts = new ArrayList<AccountEntry>();
				}
				int index = -1;
				int i = 0;
				for (AccountEntry en : accounts) {
					if (en.user.platformLoginCode.equals(entry.user.platformLoginCode)) {
						index = i;
						break;
					}
					i++;
				}
				// Unlike saveAccount, the caller's entry replaces the stored one as it is, keeping
				// its own counters.
				if (index == -1) {
					accounts.add(0, entry);
				} else {
					accounts.remove(index);

					accounts.add(0, entry);
				}
				writeAccounts(context, accounts);
			}
		});
	
	}
	/**
	 * 删除由accountId指定的用户信息,此方法为同步方法
	 * 
	 * @param context
	 * @param accountId
	 */
	public synchronized static void removeAccount(Context context,
			String accountId) {
		// Runs on the calling thread, unlike save and update. An empty id or an unknown account
		// changes nothing and posts nothing.
		if (!TextUtils.isEmpty(accountId)) {
			ArrayList<AccountEntry> accounts = loadAccounts(context, false);
			int index = -1;
			int i = 0;
			if (accounts != null && !accounts.isEmpty()) {
				for (AccountEntry entry : accounts) {
					if (accountId.equals(entry.user.platformLoginCode)) {
						index = i;
						break;
					}
					i++;
				}
			}
			if (index != -1) {
				final AccountEntry delEntry = accounts.remove(index);
				writeAccounts(context, accounts);
				
				// Listeners receive the removed AccountEntry as data after the file has been
				// rewritten.
				EventMessage delMsg=new EventMessage("kt.sso.deleted");
                delMsg.data=delEntry;
                NotificationCenter.postNotification(delMsg);
			}
		}
	}
	
	
	/**
	 * 异步加载账号信息,结果通过handler发送,此方法为同步方法
	 * @param context
	 * @param justValid
	 * @param handler
	 */
	public synchronized static void loadAccountsAsync(final Context context,	final boolean justValid, final Handler handler) {
		ThreadPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<AccountEntry> accounts = loadAccounts(context, justValid);
				if (handler != null) {
					// The message has what 0 and carries the list or null as obj, delivered on the
					// handler's thread.
					handler.obtainMessage(0, accounts).sendToTarget();
				}

			}
		});
	}
	/**
	 * 持久化保存账号信息,列表为空时删除账号文件
	 * @param context
	 * @param accounts
	 */
	private synchronized static void writeAccounts(Context context,ArrayList<AccountEntry> accounts) {
		// If the directory cannot be created, the write is skipped without notice.
		String acctDir = getAccountDir(context);
		if (TextUtils.isEmpty(acctDir)) {
			return;
		}
		
		acctDir = acctDir + ".ktsso";
		KTLog.d("KTSSOManager", "saveAccounts:file=" + acctDir);
		// An empty list deletes the file instead of writing it, so a later first load finds no
		// file and returns null.
		if (accounts != null && !accounts.isEmpty()) {
			String content = serialize(accounts);
			try {
				FileOutputStream fos = new FileOutputStream(acctDir);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeUTF(content);
				dos.flush();
				dos.close();
				fos.close();
			} catch (Exception e) {
				KTLog.d("KTSSOManager", "", e);
			}
		} else {
			File file = new File(acctDir);
			if (file.exists()) {
				boolean success = file.delete();
				if (!success) {
					KTLog.d("KTSSOManager", "Delete SSO Account Failed!");
				}
			}
		}
	}
}
