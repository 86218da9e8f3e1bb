/*
 * Abstract insert contract for report requests; instance() returns a new ReportReqDaoImpl on every
 * call.
 */
package com.ixdanex.finger.dao;

import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.model.ReportReq;

public abstract class ReportReqDao {
	public static ReportReqDao instance(){
		return new ReportReqDaoImpl();
	}
	public abstract void insertReportReq(SQLiteDatabase db,String useruuid,ReportReq reportReq);
}
