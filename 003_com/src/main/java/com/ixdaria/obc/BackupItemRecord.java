/*
 * Holds a timestamp, a name, a flag and a list of items, with accessors for each plus copy and
 * comparison. The list given to the constructor or setItems is kept by reference, so the caller
 * and the record share it. clone instead builds a new list of cloned entries.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

public class BackupItemRecord{
	
    private long timestamp;
    private String name;
    private boolean flag;
    private ArrayList items;

    /**
     * Stamps the record with the current time and starts with an empty name, a cleared flag and a
     * new empty list, so addItem works at once.
     */
    public BackupItemRecord(){
    	this( System.currentTimeMillis(), "", false, new ArrayList() );
    }

    public BackupItemRecord(long timestamp, String name, boolean flag, ArrayList items){
    	this.timestamp = timestamp;
    	this.name = name;
    	this.flag = flag;
    	this.items = items;
    }

    public final void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public final long getTimestamp(){
        return timestamp;
    }

    public final void setName(String name){
        this.name = name;
    }

    public final String getName(){
        return name;
    }

    public final void setFlag(boolean flag){
        this.flag = flag;
    }

    public final boolean getFlag(){
        return flag;
    }

    public final void setItems(ArrayList items){
        this.items = items;
    }

    public final void addItem(Object item){
        items.add(item);
    }

    public final ArrayList getItems(){
    	  return items;
    }

    /**
     * Deep copies the list: each entry is cast to BackupSchedule and cloned, so a list holding any
     * other type throws ClassCastException here.
     */
    public final Object clone(){
    	BackupItemRecord obj = new BackupItemRecord(timestamp, name, flag, new ArrayList());
    	for(int i = 0; i < items.size(); i++){
    		obj.addItem(((BackupSchedule)(items.get(i))).clone());
    	}
    	return obj;
    }

    public final boolean equals(Object obj){
    	if(obj==null || (obj instanceof BackupItemRecord) == false)
    		return false;
    	BackupItemRecord backupItemRecord = (BackupItemRecord)obj;
        // Two records match only when all four fields match, and the lists are compared element by
        // element through ArrayList.equals.
        return (timestamp == backupItemRecord.getTimestamp() && name.equals(backupItemRecord.getName()) && flag==backupItemRecord.getFlag() && items.equals(backupItemRecord.getItems()));
    }

}
