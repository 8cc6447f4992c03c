package com.pririlix.dropbox;

public final class R {
    public static final class layout {
        public static final int dropboxactivity=0x7f030031;
    }
    public static final class string {
        public static final int DBAuthError=0x7f070079;
        public static final int DBError=0x7f07007a;
        public static final int syncDB=0x7f0701a2;
        public static final int pleaseWait=0x7f07017d;
        public static final int PostBugTitle=0x7f0700e6;
        public static final int PostBugMessage=0x7f0700e5;
        public static final int CloseLabel=0x7f070062;
        public static final int SendLabel=0x7f070108;
    	public static final int app_name=0x7f070138;
    	public static final int Sending=0x7f070109;
    }

}
