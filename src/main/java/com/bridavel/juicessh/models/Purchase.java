/*
 * Purchase records one in-app purchase linked to a User, storing the order, product, state and
 * time. It is built either from explicit values or by parsing a JSON purchase string. token, data
 * and signature are not database fields, so they are lost when the row is reloaded.
 */
package com.bridavel.juicessh.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(daoClass = DAO.class, tableName = "purchase")
public class Purchase extends BaseModel<Purchase> {

	@DatabaseField(foreign = true)
	public User user;
	
	@DatabaseField
	public String order;

	@DatabaseField
	public String product;

	@DatabaseField
	public Integer state;

	@DatabaseField
	public Long time;
	
	public String token;
	public String data;
	public String signature;
	
	public Purchase() {
		
	}
	
	public Purchase(String order, String product, int state, Long time, User user) {
		this.order = order;
		this.product = product;
		this.state = state;
		this.time = time;
		this.user = user;
	}
	
	/**
	 * Keeps the raw data and signature, then reads five required keys in order. A missing or
	 * mistyped key stops parsing at that point: if purchaseTime is missing, order and product are
	 * set but time, state and token stay null. The error is logged, not thrown.
	 */
	public Purchase(String data, String signature) {
		this.data = data;
		this.signature = signature;
		
		try {
			JSONObject json = new JSONObject(data);
			order = json.getString("orderId");
			product = json.getString("productId");
			time = json.getLong("purchaseTime");
			state = json.getInt("purchaseState"); 
			token = json.getString("purchaseToken");
		} catch (JSONException e) {
			Logger.error("Models/BaseModel", "Unable to parse incoming purchase");
			e.printStackTrace();
		}
	}

}
