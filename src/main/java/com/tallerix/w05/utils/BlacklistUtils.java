/*
 * Keeps a blacklist table, reached through ContactLog.Contact.CONTENT_URI, in step with the
 * phone's contacts and answers lookups against it. Single-row and bulk writes are passed straight
 * to static ContactLog helpers. toUpdateBlackList walks the phone-number rows of the contacts
 * provider and the blacklist rows side by side, both sorted by contact id. It updates matches,
 * removes blacklist rows with no contact and adds contacts missing from the blacklist, then
 * broadcasts BLACK_LIST_UPDATE_ACTION. isSmsBlackList and isCallBlackList match a number whose
 * flag column equals "1", and queryBlackList turns every row into a BlackItem.
 */
package com.tallerix.w05.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.prireto.w07.p0063.db.ContactLog;

import java.util.LinkedList;
import java.util.List;

public class BlacklistUtils {

	/**
	 * 用来查询黑名单数据库
	 * 
	 * @param context
	 * @return
	 */
	private Cursor query(final Context context) {

		// queryBlackList reads these columns by name through getColumnIndex, so their order here
		// does not matter to it.
		String[] Contact_PROJECTION = new String[] { "_id", "contact_id",
				"name", "number", "sms_type", "call_type" };

		// Rows come back in sort_key order, which is the order queryBlackList keeps in its list.
		String sortOrder = "sort_key ASC";

		return context.getContentResolver().query(
				ContactLog.Contact.CONTENT_URI, Contact_PROJECTION, null, null,
				sortOrder);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// / 以下方法为操作黑名单数据库的
	// ////////////////////////////////////////////////////////////////////////////////////////

	/** 修改在黑名单单一联系人的电话开关 */
	public void setCallType(Context context, String id, boolean isOn) {
		ContactLog.setCallType(context, id, isOn);
	}

	/** 修改在黑名单所有联系人的电话开关 */
	public void updateCallType(Context context, String[] id, boolean isOn) {
		ContactLog.updateCallType(context, id, isOn);
	}

	/** 修改在黑名单单一联系人的短信开关 */
	public void setSMSType(Context context, String id, boolean isOn) {
		ContactLog.setSMSType(context, id, isOn);
	}

	/** 修改在黑名单所有联系人的短信开关 */
	public void updateSMSType(Context context, String[] id, boolean isOn) {
		ContactLog.updateSMSType(context, id, isOn);
	}

	/**
	 * 更新黑名单数据库中的联系人
	 * 
	 * @param context
	 * @param contact_id
	 *            联系人编号
	 * @param name
	 *            名字
	 * @param number
	 *            电话
	 * @param key
	 *            排序键
	 */
	public void updateContact(Context context, String contact_id, String name,
			String number, String key) {
		ContactLog.updateContact(context, contact_id, name, number, key);
	}

	/**
	 * 从黑名单数据库删除联系人
	 * 
	 * @param context
	 * @param contact_id
	 *            联系人编号
	 */
	public void removeContact(Context context, String contact_id) {
		ContactLog.removeContact(context, contact_id);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// / 以下方法为获取手机联系人的
	// ////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 该方法为更新黑名单全部数据
	 * 
	 * @param context
	 */
	public void toUpdateBlackList(Context context) {
		// Both cursors are declared outside the try so the finally block can close whichever one
		// was opened.
		Cursor mobiles = null, blacks = null;
		try {
			// Only rows that have a number and carry the phone-number mimetype are read, ordered
			// by contact_id. The merge below reads them by position: 0 contact id, 1 display name,
			// 2 number, 3 sort key. A contact with two numbers gives two rows with the same id.
			mobiles = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] {
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY },
					"(" + ContactsContract.CommonDataKinds.Phone.NUMBER
							+ " IS NOT NULL)"

							+ " AND "

							+ "(" + ContactsContract.CommonDataKinds.Phone.MIMETYPE
							+ " = '"
							+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
							+ "')", null, "contact_id asc ");

			String[] Contact_PROJECTION = new String[] { "_id", "contact_id",
					"name", "number" };

			// Also sorted by contact_id ascending, which the merge needs. Column 0 is the
			// blacklist row key used to update or remove a row, and column 1 is the contact id
			// compared with the contacts cursor.
			blacks = context.getContentResolver().query(
					ContactLog.Contact.CONTENT_URI, Contact_PROJECTION, null,
					null, "contact_id ASC");

			// 黑名单游标为空不进行任何操作
			if (blacks == null) {
				// The finally block still closes the contacts cursor, and no broadcast is sent.
				return;
			}
			// 手机联系人游标为空不进行任何操作
			else if (mobiles == null) {
				return;
			} else {
				// 游标下标为0
				mobiles.moveToFirst();
				blacks.moveToFirst();
				// Merges the two sorted cursors by advancing whichever holds the smaller id.
				// Example: contact ids 1,3 and blacklist ids 1,2. Id 1 matches, so that row is
				// updated and both cursors advance. Next, 3 > 2, so blacklist row 2 is removed.
				// The blacklist is then exhausted, and contact 3 is added by the tail loop below.
				while (!blacks.isAfterLast() && !mobiles.isAfterLast()) {

					// 手机联系人中的ID
					int mobileID = mobiles.getInt(0);

					// 黑名单中的联系人ID
					int blackID = blacks.getInt(1);

					// Equal ids update the blacklist row with the contact's current name, number
					// and sort key. A larger contact id means the blacklist id has no contact
					// left, so that row is removed. A smaller contact id means the contact has no
					// blacklist row yet, so it is added.
					if (blackID == mobileID) {
						// 黑名单中的ID在手机联系人中存在，更新该联系人
						updateContact(context, blacks.getString(0),
								mobiles.getString(1), mobiles.getString(2),
								mobiles.getString(3));
						mobiles.moveToNext();
						blacks.moveToNext();
					} else if (mobileID > blackID) {
						// 黑名单中的ID不在手机联系人中存在，删除该联系人
						removeContact(context, blacks.getString(0));
						blacks.moveToNext();
					} else {
						// 手机联系人不在黑名单中，加入黑名单
						ContactLog.addContact(context, mobiles.getString(1),
								mobiles.getString(2), mobiles.getString(0),
								mobiles.getString(3));
						mobiles.moveToNext();
					}
				}

				// After the loop at most one cursor still has rows. Any blacklist rows left have
				// ids above every contact id and are removed. A do-while is used because the
				// cursor already sits on a valid row.
				if (!blacks.isAfterLast()) {
					// 黑名单中不在手机联系人中的人全部移除
					do {
						removeContact(context, blacks.getString(0));
					} while (blacks.moveToNext());
				}

				if (!mobiles.isAfterLast()) {
					// 手机中不在黑名单的人加入黑名单
					do {
						// addContact takes name, number, contact id and sort key, in that order,
						// unlike updateContact.
						ContactLog.addContact(context, mobiles.getString(1),
								mobiles.getString(2), mobiles.getString(0),
								mobiles.getString(3));
					} while (mobiles.moveToNext());
				}

				// Reached only when both cursors exist. An exception during the merge is discarded
				// by the empty catch, so no broadcast follows it.
				Intent intent = new Intent("BLACK_LIST_UPDATE_ACTION");
				context.sendBroadcast(intent);
			}

		} catch (Exception e) {
		} finally {
			if (mobiles != null) {
				mobiles.close();
			}

			if (blacks != null) {
				blacks.close();
			}
			System.gc();
		}
	}

	/**
	 * 判断号码是否在短信黑名单中
	 * 
	 * @param num
	 * @return
	 */
	public boolean isSmsBlackList(Context context, String num) {
		boolean ret = false;
		Cursor blacks = null;
		String[] Contact_PROJECTION = new String[] { "_id", "contact_id",
				"name", "number" };

		// Spaces are stripped from the stored number only, so num must be passed without spaces.
		// For example, stored "123 4567" matches num "1234567".
		blacks = context.getContentResolver().query(
				ContactLog.Contact.CONTENT_URI,
				Contact_PROJECTION,
				"replace(number, ' ', '') = ? and sms_type = ?",
				new String[] { num, "1" }, "contact_id ASC");

		// True when at least one row matches; a null cursor gives false.
		if (blacks != null && blacks.getCount() != 0) {
			ret = true;
			blacks.close();
		} else if (blacks != null) {
			blacks.close();
		}

		return ret;
	}

	/**
	 * 判断号码是否在电话黑名单中: as isSmsBlackList, for rows with call_type "1"
	 */
	public boolean isCallBlackList(Context context, String num) {
		// Only _id is fetched and no order is given, because just the row count decides the
		// answer.
		Cursor blacks = context.getContentResolver().query(
				ContactLog.Contact.CONTENT_URI, new String[] { "_id" },
				"replace(number, ' ', '') = ? and call_type = ?",
				new String[] { num, "1" }, null);
		boolean ret = blacks != null && blacks.getCount() != 0;
		if (blacks != null) {
			blacks.close();
		}
		return ret;
	}

	/**
	 * 判断是否为手机联系人
	 * 
	 * @param context
	 * @param num
	 * @return
	 */
	public boolean isContact(final Context context, String num) {
		boolean flag = false;
		Cursor cursor = null;

		String phone = null;
		String proj[] = { ContactsContract.CommonDataKinds.Phone._ID };
		String selection = null;
		if (num.length() == 11) {
			selection = "replace(data1, ' ', '') = ?";
			phone = new StringBuilder().append(num.substring(0, 3))
					.append(" ").append(num.substring(3, 7)).append(" ")
					.append(num.substring(7, 11)).toString();
			phone = num;
		} else {
			phone = num;
			selection = "replace(data1, ' ', '') = ?";
		}

		// Both branches above leave phone equal to num. So the query compares num with the data1
		// column after spaces are removed from it.
		cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
				selection, new String[] { phone }, null);

		// Any matching phone row counts as a contact.
		if (cursor != null && cursor.getCount() != 0) {
			flag = true;
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		return flag;
	}

	/**
	 * 黑名单条目
	 */
	public class BlackItem {
		public boolean isChange = false;
		/**
		 * isCallOn and isSmsOn are true when the row's call_type or sms_type column equals 1, as
		 * set in queryBlackList.
		 */
		public boolean isCallOn = false;
		public boolean isSmsOn = false;
		public String id;
		public String name;
		public String number;

		@Override
		public String toString() {
			return "id:" + id + " name:" + name + " num:" + number
					+ " isCall:" + isCallOn + " isSms:" + isSmsOn
					+ " isChange:" + isChange;
		}
	}

	/**
	 * If query throws, the list is never created and null is returned. A null cursor makes the log
	 * line throw, which is caught, and an empty list comes back.
	 */
	public List<BlackItem> queryBlackList(Context context) {
		List<BlackItem> items = null;
		Cursor cursor = null;

		try {
			cursor = query(context);

			items = new LinkedList<BlackItem>();

			L.i("BlacklistUtils queryBlackList  " + cursor.getCount());
			BlackItem item;
			// moveToNext from the cursor's start position visits every row, first included.
			while (cursor != null && cursor.moveToNext()) {
				item = new BlackItem();
				item.id = cursor.getString(cursor.getColumnIndex("_id"));
				item.name = cursor.getString(cursor.getColumnIndex("name"));
				item.number = cursor.getString(cursor.getColumnIndex("number"));
				item.isCallOn = (cursor.getInt(cursor
						.getColumnIndex("call_type")) == 1);
				item.isSmsOn = (cursor.getInt(cursor
						.getColumnIndex("sms_type")) == 1);
				items.add(item);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return items;
	}
}
