/*
 * Plain value holder for an app entry: package name, optional display name, icon and class name,
 * plus an int time that is the only field changeable after construction.
 */
package dalretor.easynavigation;

import android.graphics.drawable.Drawable;

public class PInfo {
    private String appName = "";
    private String packageName = "";
    private Drawable icon = null;
    /**
     * Unlike appName and icon, className has no default and stays null when a constructor without
     * it is used.
     */
    private String className;
    private int time;

    /**
     * Minimal form: appName stays empty and icon null.
     */
    public PInfo(String pName, int time) {
        this.packageName = pName;
        this.time = time;
    }

    public PInfo(String className, String pName, int time) {
        this.className = className;
        this.packageName = pName;
        this.time = time;
    }
    
    public PInfo(String appName, String pName, Drawable icon, int time) {
        this.appName = appName;
        this.packageName = pName;
        this.icon = icon;
        this.time = time;
    }
    
    public PInfo(String className, String appName, String pName, Drawable icon, int time) {
        this.className = className;
        this.appName = appName;
        this.packageName = pName;
        this.icon = icon;
        this.time = time;
    }
    
    public void setTime(int i) {
    	time = i;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public int getTime() {
    	return time;
    }

    public String getAppName() {
        return appName;
    }
    
    public Drawable getIcon() {
        return icon;
    }
    
    public String getClassName() {
    	return className;
    }
}
