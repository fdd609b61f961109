/*
 * Plain record for one list row: icon resource, title, address, note and obs text, filled by
 * populateList and read by the adapter and click handlers.
 */
package com.bravotro.ipinfodetective.library;

public class IPRangeInfoData {

	public int icon;
	public String title;
	public String ip;   
    public String note;    
    public String obs;
    
    public IPRangeInfoData(){
        super();
    }
     
    /**
     * Takes its values in icon, title, ip, note, obs order.
     */
    public IPRangeInfoData(int icon, String title, String ip, String note, String obs) {
        super();
        this.icon = icon;
        this.title = title;        
        this.ip = ip;
        this.note = note;        
        this.obs = obs;
    }
}
