/*
 * Writes one ReportReq as a row of reportreq: the given uuid goes into useruuid, and the request's
 * other fields go into their columns. The id column is left to autoincrement.
 */
package com.ixdanex.finger.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.model.ReportReq;
import com.ixdanex.finger.util.Logger;

class ReportReqDaoImpl extends ReportReqDao {
	final Logger logger = Logger.getLogger(this);

	ReportReqDaoImpl() {
	}

	@Override
	public void insertReportReq(SQLiteDatabase database, String uuid,
			ReportReq req) {
		logger.i("insert into reportreq ***");
		
		ContentValues values = getRequestReqContentValues(uuid, req);
		// insertOrThrow raises an SQLException when the row is rejected, such as a null in a NOT
		// NULL column.
		database.insertOrThrow("reportreq", null, values);
	}
	private ContentValues getRequestReqContentValues(String uuid,ReportReq req){
		ContentValues  values = new ContentValues();
		values.put("useruuid", uuid);
		values.put("urgent_hour", req.getUrgent_hour());
		values.put("req_time", req.getReq_time());
		values.put("type", req.getType());
		return values;
	}
}
