/*
 * Sets the contract for persisted records: each one names its table and identity column, exports
 * its column values as a string map, and is rebuilt from such a map together with its id.
 */
package com.ralnovex.paynet.entity;

import java.io.Serializable;
import java.util.HashMap;

public abstract class EntityBase implements Serializable {
	private static final long serialVersionUID = -8739176967152070758L;

	public abstract String getId();
	
	public abstract void setId(String id);
	
	public abstract String getTableName();
	
	public abstract String getIdentityColumnName();
	
	public abstract HashMap<String, String> getParams();
	
	public abstract void updateParams(String id, HashMap<String, String> ht);
	
}
