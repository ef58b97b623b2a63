package com.mivivan.castlewar.aligames;

/* 
 * The application's R class, which points at the various resources packaged with the application.
 * 
 * The R class and its sub-classes are used by the framework (and you) to reference application
 * resources in code.
 * These objects are constants that are given a resource identifier value at build time.
 */
public final class R {

    public static final class attr {
    }
    
    public static final class string {
    	public static final int app_name=0x7f040000;
    }
    
    public static final class layout {    	
    	public static final int dialog=0x7f030000;
    }
    
    public static final class id {
    	public static final int text=0x7f060000;
    	public static final int progress_bar=0x7f060001;
    	public static final int process=0x7f060002;
    }
    
    public static final class drawable {
    	public static final int flash_logo=0x7f020000;
    	public static final int ic_launcher=0x7f020001;
    	public static final int icon=0x7f020002;
    	public static final int iocn=0x7f020003;
    	public static final int progressbar=0x7f020004;
    }
    
    public static final class style {
    	public static final int AppBaseTheme=0x7f050000;
    	public static final int AppTheme=0x7f050001;
    	public static final int MyProgressBarStyleHorizontal=0x7f050002;
    }
    
}
