/*
 * A settings screen drawn on a Canvas, plus static helpers that rewrite outgoing URLs and request
 * headers from the loaded settings. Every setting lives in a flat slot list: slots below
 * sharedRows are shared, then each of multi profiles holds perProfile slots, and values mirrors
 * the shared rows plus the selected profile. Edits first go into the pending vectors of tab and
 * are read back through editString mode 4, so they show at once. They reach the RecordStore only
 * when Save calls loadRecordStore mode 5 and then loadSettings mode 1. processUrl,
 * setRequestHeaders and showSettings need the constructor to have run first, and processUrl sets
 * the remoteAdr that setRequestHeaders reads.
 */
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared with the static URL helpers; the constructor stores itself in
 * instance so showSettings can display it.
 */
public class HandlerSettingsCanvas extends Canvas implements CommandListener{
	
	static HandlerSettingsCanvas instance;
	static MIDlet midlet;
	static Displayable previousDisplayable;
	static int width;
	static int height;
	static int scrollY=0;	   // current scroll offset
	int scrollBarY=0;      // y coordinate of scroll indicator (in pixels)
	int scrollBarWidth=2;  // width of scroll indicator (in pixels)
	int scrollBarHeight;   // height of scroll indicator (in pixels)
	int viewHeight;        // height of viewport (in pixels)
	int rowHeight;			// height including separators (in pixels)
	int baseline;			// font baseline position (in pixels)
	int contentHeight=0;   // total height of content (in pixels)
	int itemIndex;         // current item index
	static int selectedIndex=0;    // selected entry index
	static int firstVisibleIndex; // item to select when moving down
	static int lastVisibleIndex;	// item to select when moving up
	int pressY;            // y coordinate of pointerPressed
	int scrollAtPress;     // scrollY value at pointerPressed
	/**
	 * One int[5] per drawn box, rebuilt on each paint: item index, then left, top, right and
	 * bottom in screen pixels; pointerPressed tests taps against these.
	 */
	Vector hitRects= new Vector();
	/**
	 * Every setting slot as a String, where slot n is record n+1. Slots 0..sharedRows-1 are
	 * shared, and profile k starts at slot k*perProfile+sharedRows.
	 */
	static Vector recordValues = new Vector ();
	static Vector[] tab;   // pending edits: keys, values; profile defaults
	static RecordStore rs;
	static TextBox tb;
	static List list;
    
	public static boolean hasPreviousScreen = false; // true turns Exit into Back
	public static boolean selectedVisible;
    /**
     * Saved values of the itemAmount rows for the current profile; putValue does not touch it, so
     * pending edits appear here only after a save reloads it.
     */
    public static String[] values;
    /**
     * Host sent as X-Online-Host; empty when no proxy type is chosen.
     */
    public static String remoteAdr;
    public static String rmsHandler="Handler200b4save";    // record store name
    public static int configBase;             // index of the proxy server setting
    /**
     * multi is the profile count, overridable by the Multi property; OpSel is the selected
     * profile, also kept in slot sharedRows-1.
     */
    public static int multi=5, itemAmount, OpSel=0;    // total amount of settings
    public static int perProfile;
    public static int proxyType = 0;
    public static int bgo=0;             // bit 1: resize background image, bit 2: leave fields unfilled
    static Image logo;
    static Image bg;       // background
    public static String[] userAgents={
					         "Opera/9.80 (Series 60; Opera Mini/5.1.22784/23.334; U; en) Presto/2.5.25 Version/10.54",
					         "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)",
					         "BlackBerry9700/5.0.0.862 Profile/MIDP-2.1 Configuration/CLDC-1.1 VendorID/331",
					         "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; BOLT/2.340) AppleWebKit/530+ (KHTML, like Gecko) Version/4.0 Safari/530.17 UNTRUSTED/1.0 3gpp-gba"	};
    
    /**
     * The last shared row, row 4, holds the selected profile number.
     */
    public static int sharedRows=5;
    /**
     * Offsets from queryBase: +0..+2 are the queries, +3 Filter, +4 add port, +5 remove port.
     * configBase-1 is Proxy Type; configBase+1 and +2 are user name and password.
     */
    public static int queryBase=sharedRows+3;
    
    public static String itemTypes="012032222222201222";		// 0 checkbox, 1 option list, 2 text field, 3 profile list
    public static String[] 
     labels={"Show On Start", "UserAgent", "Custom UA", "Remove Links from StartPage", "Settings", "Config Name", "Primary Server", "Secondary Server", "FrontQuery", "MiddleQuery", "BackQuery", "Filter", "Add Port to non-Port URL", "Remove Port", "Proxy Type", "Proxy Server", "UserName", "Password"},
     options={"Custom UA", "Opera Mini 5.1", "GoogleBot", "BlackBerry9700", "Bolt 2.3", "No Proxy", "HTTP", "Host"};
    /**
     * Slice sizes of options for each type-1 row in itemTypes order: row 1 uses options[0..4], row
     * 14 options[5..7].
     */
    public static int[] optionCounts={5,3};
    public static String[] softKeyLabel;
    public static Font ft;

    
    /**
     * Records an edit as pending under slot c, replacing any earlier edit of that slot; nothing is
     * written to the store here. Setting slot sharedRows-1 switches OpSel at once, so the later
     * rows read the new profile's slots.
     */
    public void putValue(String v, int c){
    	String key=c+"";
    	int i=tab[0].indexOf(key);
    	if(c==sharedRows-1) OpSel=Integer.parseInt(v);
    	if(i==-1){tab[0].addElement(key);tab[1].addElement(v);}
    	else tab[1].setElementAt(v,i);
    	}
    
    
    /**
     * Ok stores the TextBox text or the List index for the selected row; Cancel keeps nothing, and
     * both return to this canvas.
     */
    public void commandAction(Command c, Displayable s) {
	    if (c.getLabel().equals("Ok")){
	    	int i=selectedIndex;
	    	// Example: OpSel 1 and row 7 give slot 1*13+7 = 20, since perProfile is 18 labels
	    	// minus 5 shared rows.
	    	if(i>=sharedRows) i=OpSel*perProfile+i;
	    	if(s instanceof TextBox) putValue(((TextBox)s).getString(),i); else putValue(((List)s).getSelectedIndex()+"",i);
	    	}
	    	Display.getDisplay(midlet).setCurrent(this);
	    repaint();
    }    
    
    /**
     * Builds the 64 standard Base64 symbols in order: A-Z, a-z, 0-9, then '+' and '/'.
     */
    private static char[] base64Alphabet(){
		  char[] base64Alphabet=new char[64];
		  for(int i=0;i<=25;i++){
		     base64Alphabet[i]=(char)(i+65);
		    }
		  for(int i=26,j=0;i<=51;i++,j++){
		     base64Alphabet[i]=(char)(j+97);
		    }
		  for(int i=52,j=0;i<=61;i++,j++){
		     base64Alphabet[i]=(char)(j+48);
		    }
		  base64Alphabet[62]='+';
		  base64Alphabet[63]='/';
		  return base64Alphabet;
		 }
    
		 /**
		  * Encodes the first length bytes of raw as Base64 ASCII bytes with '=' padding, four
		  * output bytes per started group of three; 5 bytes give ((5+2)/3)<<2 = 8. For 5 bytes the
		  * first pass takes a full group, the second sees length-i = 2 and writes two symbols and
		  * one '='. Zero length gives an empty array.
		  */
		 public static byte[] base64Encode(byte[] raw, int length){
		  char[] alphabet=base64Alphabet();
		  byte[] encoded=new byte[((length+2)/3)<<2];
		  for(int i=0,j=0;j<encoded.length;i+=3,j+=4){
		   // The &63 after >>> drops the sign-extended bits of a negative byte.
		   encoded[j]=(byte)alphabet[(raw[i]>>>2)&63];
		   if(length-i>2){
		    encoded[j+1]=(byte)alphabet[((raw[i]<<4)&48)+((raw[i+1]>>>4)&15)];
		    encoded[j+2]=(byte)alphabet[((raw[i+1]<<2)&60)+((raw[i+2]>>>6)&3)];
		    encoded[j+3]=(byte)alphabet[raw[i+2]&63];
		      }else{
		    if(length-i>1){
		     encoded[j+1]=(byte)alphabet[((raw[i]<<4)&48)+((raw[i+1]>>>4)&15)];
		     encoded[j+2]=(byte)alphabet[(raw[i+1]<<2)&60];
		     }else{
		     encoded[j+1]=(byte)alphabet[((raw[i]<<4)&48)];
		     encoded[j+2]=61;
		     }
		    encoded[j+3]=61;
		      }
		    }
		  return encoded;
		 }
    
    /**
     * Reads the descriptor properties, loads settings, then builds the shared Ok/Cancel editors; a
     * failed image load leaves logo or bg null, which paint tolerates.
     */
    public HandlerSettingsCanvas(MIDlet mp) {
    	midlet=mp;
    	instance=this;
    	tab = new Vector[3];
		tab[0]=new Vector();
		tab[1]=new Vector();
		tab[2]=new Vector();
		itemAmount=labels.length;
		perProfile=itemAmount-sharedRows;
		
    	// configBase = 8+7 = 15 is Proxy Server, so configBase-1 is Proxy Type and +1, +2 are the
    	// credentials.
    	configBase=queryBase+7;
		values=new String[itemAmount];
	    String p=midlet.getAppProperty("Multi"); if(p!=null)multi=Integer.parseInt(p); 
	    	p=midlet.getAppProperty("RMSHandler"); if(p!=null)rmsHandler=p; 
	    	p=midlet.getAppProperty("BGO"); bgo=p==null?0:Integer.parseInt(p);
	    	// Mode 0 opens the store and mode 2 returns false when it holds no records, so an
	    	// empty or unopenable store falls back to descriptor defaults.
	    	if(!loadRecordStore(0, 0)||!loadRecordStore(0, 2)) loadSettings(0);
		try {
		ft=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		softKeyLabel=new String[]{"Save", "Exit"};
		Command ok=new Command( "Ok", Command.OK,1);
    	Command cancel = new Command( "Cancel", Command.CANCEL,2);
    	tb=new TextBox("", "", 300, TextField.ANY);
    	tb.addCommand(ok);
    	tb.addCommand(cancel);
    	tb.setCommandListener(this);
    	list=new List("",Choice.IMPLICIT);
    	list.addCommand(ok);
    	list.addCommand(cancel);
    	list.setSelectCommand(ok);
    	list.setCommandListener(this);
		logo=Image.createImage("/a.png"); //Logo
		bg=Image.createImage("/BG.png"); //Background
		}
        catch (Exception e) {
        	}
		// When Show On Start begins with '0', the Save path runs at once; with an empty store that
		// writes every default as a record before startMain.
		if(values[0].charAt(0)=='0') keyPressed(-6);
        else  { Display.getDisplay(mp).setCurrent(this);setFullScreenMode(true);}
		}
    
		        /**
		         * Four helpers chosen by ss, any other giving an empty string: 0 applies the proxy
		         * setting, 1 extracts the host, 2 builds the proxy credentials, 3 applies the
		         * filter rules.
		         */
		        public static String serverPrefix(String r, int ss){	
		        	if(ss==0){
		        		    // With an HTTP proxy (proxyType 1), the original host goes to
		        		    // remoteAdr and the proxy server replaces it in the URL; otherwise the
		        		    // URL is unchanged and remoteAdr is the proxy server for any nonzero
		        		    // type.
		        		    if(values[configBase].length()>0 && proxyType==1){
		        		    	remoteAdr=serverPrefix(r, 1);
		        		    	r=editString(r, values[configBase], null, 1);                    // set server to configBase
		        		    	}else remoteAdr=proxyType>0?values[configBase]:"";
		        		    return r;
		        	}
		        	if(ss==1){
		        		    int i,i1;
			                i=r.indexOf("://")+3;
			                if(i==2) i=0;    // = 0 if there's no "://"
			                i1=r.indexOf("/",i); 
			                if(i1==-1) i1=r.length();
			                return r.substring(i,i1);   // and the server is just beyond that
        	}
        	if(ss==2){
        		   String credentials=values[configBase+1]+":"+values[configBase+2];
	        	   // An empty user name and password give ":" of length 1, and so no header value.
	        	   return credentials.length()>1?"Basic "+new String(base64Encode(credentials.getBytes(),credentials.length())):"";
        	}
        	if(ss==3){
        		// Each rule is a host, then in parentheses names, a backslash and values. A host
        		// of * matches every URL, one ending in = must equal the URL host, and any other
        		// must occur within it.
        		String filter=values[queryBase+3];   						// Insert Filter Rules
        		if(filter.trim().equals("")) return r;
        		String ruleHost, names, rules, host, ruleValues;
           		rules=filter.toLowerCase();
           		host=serverPrefix(r, 1);
           		do{
           			int i=rules.indexOf("(");
           			if(ss==-1) ss=0;
           			ruleHost=rules.substring(0,i);
           			boolean n=true;
           			if(!ruleHost.equals("*")){
           				if(ruleHost.charAt(ruleHost.length()-1)=='='){ if(!host.equals(ruleHost.substring(0,ruleHost.length()-1))) n=false; }
           				else if(host.indexOf(ruleHost)==-1) n=false;
           			}
           			if(n){
           				// Names and values are space-separated lists paired by position; a missing
           				// value pairs with an empty string.
           				int i1=rules.indexOf("\\");
           				names=rules.substring(i+1,i1).trim();
           				int i2=rules.indexOf(")");
           				ruleValues=rules.substring(i1+1,i2==-1?rules.length():i2);
           				Vector[] pairs=new Vector[]{new Vector(),new Vector()};
           				do{
           					int p=names.indexOf(" "), p2=ruleValues.indexOf(" ");
           					if(p==-1) {n=false; p=names.length();}
           					if(p2==-1) p2=ruleValues.length();
           					if(p!=0){
           						String name=names.substring(0,p);
           						pairs[0].addElement(name);
           						names=names.substring(p).trim();
           						r=editString(r, name, " "+name, 3);
           					}
           					if(p2!=0) {pairs[1].addElement(ruleValues.substring(0,p2)); ruleValues=ruleValues.substring(p2).trim();} else pairs[1].addElement("");
           					}while(n);
           				for(int k=0;k<pairs[0].size();k++)
           				  r=editString(r, " "+pairs[0].elementAt(k), ""+pairs[1].elementAt(k),3);
           			   }
           			// Drops the processed rule through its ')'; a last rule without one is still
           			// applied once, and the loop ends when no ')' remains.
           			int i2=rules.indexOf(")");
           			rules=rules.substring(i2==-1?rules.length():i2+1);
           		}while(rules.indexOf(")")!=-1);
	    return r;
        }				
          return "";
}		
		    
		    
        /**
         * Up and Down jump to the neighbouring row that the last paint found on screen, else
         * scroll 30 pixels; Left and Right scroll. Key 0 matches no branch, so it only clamps
         * scrollY and repaints.
         */
        public void keyPressed(int keyCode) {
	        int oldY=scrollY;
	        if(!(selectedIndex==0 && selectedVisible) && (keyCode==-1 || keyCode==Canvas.KEY_NUM2)){
	        	if(lastVisibleIndex==-1) scrollY -= 30; else selectedIndex=lastVisibleIndex;
	        	}
	        else if (!(selectedIndex==itemAmount-1 && selectedVisible) && (keyCode==-2 || keyCode==Canvas.KEY_NUM8)){
	        	if(firstVisibleIndex==-1) scrollY += 30; else selectedIndex=firstVisibleIndex;
	        	}
	        else if (keyCode==Canvas.KEY_NUM4 || keyCode==-3) scrollY -= 30;
	        else if (keyCode==Canvas.KEY_NUM6 || keyCode==-4) scrollY += 30;
	        else if (keyCode==Canvas.KEY_NUM5 || keyCode==-5) {
	        	// Fire on an off-screen selection acts like Down, which selects the first row
	        	// showing.
	        	if(!selectedVisible){ keyPressed(Canvas.KEY_NUM8);return;}
	        	if(selectedIndex!=-1){
	        	int index, i=itemTypes.charAt(selectedIndex)-48;
	        	if(selectedIndex<sharedRows) index=selectedIndex;
	        	else index=OpSel*perProfile+selectedIndex;
	        	// Checkbox toggle: a stored or pending "1" becomes "0", anything else "1".
	        	if(i==0) putValue(editString(index+"", null, null, 4).equals("1")?"0":"1", index);
	        	
	        	else if(i==3||i==1){
	            list.setTitle(labels[selectedIndex]);list.deleteAll();
	        	int j=0,optionCount=0,optionEnd=0;
	        	if(i==1){
	        		for(int loop=0;loop<itemAmount;loop++){
	        		if(itemTypes.charAt(loop)=='1'){
	        			// Option lists take slices of options in itemTypes order. Row 14, the
	        			// second list, gets optionCount=3 and optionEnd=8, so options[5..7].
	        			optionCount=optionCounts[j++];optionEnd+=optionCount;
	        			}
	        		if(loop==selectedIndex) break;
	        		}
	        		for(int k=0;k<optionCount;k++)list.append(options[optionEnd-optionCount+k], null);
	        	}
	            else for (int k=0;k<multi;k++) list.append(editString((k*perProfile+sharedRows)+"", null, null, 4),null);
	            // The stored value is the list index: the option number, or for the profile row
	            // the OpSel kept in slot 4.
	            list.setSelectedIndex(Integer.parseInt(editString(index+"", null, null, 4)), true);
	            Display.getDisplay(midlet).setCurrent(list);
	        	}
	        	else if(i==2){
	        	tb.setTitle(labels[selectedIndex]);
	        	tb.setString(editString((selectedIndex<sharedRows?selectedIndex:OpSel*perProfile+selectedIndex)+"", null, null, 4));
	            Display.getDisplay(midlet).setCurrent(tb);
		        }
	        	}
	        	}
	        	
	        else if (keyCode==-6 || keyCode==115){
	        	// Save writes pending edits, then reloads values and proxyType for the selected
	        	// profile from recordValues.
	        	loadRecordStore(0, 5);
	        	// The reload is needed because putValue never updates values; it also sets
	        	// proxyType.
	        	loadSettings(1);
	            if (hasPreviousScreen) Display.getDisplay(midlet).setCurrent(previousDisplayable); else ((HandlerUIIFace)midlet).startMain();
	            ((HandlerUIIFace)midlet).settingsClosed();
	           }	
        	else if (keyCode==-7 || keyCode==120){
	            // Back or Exit writes nothing; pending edits stay in tab and show again the next
	            // time.
	            if (hasPreviousScreen) {
	                Display.getDisplay(midlet).setCurrent(previousDisplayable);
	                ((HandlerUIIFace)midlet).settingsClosed();
	                }
                else midlet.notifyDestroyed();
                }
            // Clamps scrollY to 0..contentHeight-rowHeight-viewHeight; contentHeight 500,
            // rowHeight 20 and viewHeight 260 allow at most 220. Short content makes the bound
            // negative, and the next check turns it into 0.
            if (scrollY+viewHeight>contentHeight-rowHeight)
		    scrollY=contentHeight-rowHeight-viewHeight;
	        if (scrollY<0) scrollY=0;
	        repaint();
        }
   
        
        public void keyRepeated(int keyCode) {
	        // the fire key is not repeated
	        if (keyCode!=-5) keyPressed(keyCode);
        }
        
        
	                    
        /**
         * Lays out all rows from the top, rebuilding hitRects, contentHeight and the visibility
         * fields that keyPressed uses; rows scroll between a header and a footer.
         */
        public void paint(Graphics g) {
	        selectedVisible = false;
	        int lastItemY=-1;
	        itemIndex=0;
	        int padding = 3;
	        int rowWidth=width-scrollBarWidth-padding*2;
	        g.setFont(ft);
	        int fontHeight=ft.getHeight();
	        baseline=ft.getBaselinePosition();
	        int heightPadding=fontHeight/3;
	        rowHeight = fontHeight + 2;
	        viewHeight =height - 2 * rowHeight;
	        int y = rowHeight-scrollY; // start below the header area
	        int tempScroll = scrollY;
	        int logoWidth=logo==null?0:logo.getWidth();
	        lastVisibleIndex=-1; // initial values: entry is not selected
	        firstVisibleIndex=-1;
	        g.setColor(0xFFFFFF);
	        g.fillRect(0, 0, width, height);
	        g.setColor(0x000000);
	        if(bg!=null) g.drawImage(bg, width/2, height/2, Graphics.HCENTER|Graphics.VCENTER);
	        hitRects.removeAllElements();
	        for(itemIndex=0;itemIndex<itemAmount;itemIndex++){
	            int[] hitRect=new int[5];
	            hitRect[0]=itemIndex;
	            // Rows below sharedRows are global; row i at or above it reads slot
	            // OpSel*perProfile+i. For example, OpSel 2 and row 6 read slot 32.
	            String value=editString((itemIndex<sharedRows?itemIndex:OpSel*perProfile+itemIndex)+"", null, null, 4);
	            int indent=0;
	            String text=labels[itemIndex],overflow="";     
	            char type=itemTypes.charAt(itemIndex);
	           
                // The checkbox is baseline pixels square with a cross for "1"; the label is
                // indented by rowHeight to clear it.
                if(type=='0'){ // checkbox
                	indent=rowHeight;
                	int width1=baseline;
                	// Bit value 2 of bgo leaves boxes unfilled, so the background shows through.
                	if ((bgo & 2) == 0) { g.setColor(0xFFFFFF); g.fillRect(padding, y, width1,width1); g.setColor(0x000000);}
                	g.drawRect(padding, y, width1,width1);
                	g.setColor(0xFF0000);
                	if(selectedIndex==itemIndex) g.drawRect(padding-1, y-1, baseline+2, baseline+2);
                	g.setColor(0x000000);
                	if(value.equals("1")){ 
                    	g.drawLine(padding,y,padding+width1,y+width1);
                    	g.drawLine(padding,y+width1,padding+width1,y);
                    	}
                	}
	             boolean firstLine = true;
	             // draw the label, wrapping at spaces
	             while (true) {
		          // Words move from the end of text into overflow until the line fits; a single word too
		          // wide is drawn unwrapped.
		          int w=padding+indent+ft.stringWidth(text)+scrollBarWidth;
		          int p=text.lastIndexOf(' ');
		          if (w>=width && p!=-1) {
		           overflow=text.substring(p)+overflow;
		           text=text.substring(0,p);
		           continue;
		          }
		          if(text.equals(overflow)) overflow="";
		          String rest=overflow.trim();
		          g.drawString(text,padding+indent,y,Graphics.LEFT|Graphics.TOP);
		          if (firstLine) {
	                hitRect[1]=padding;
	                hitRect[2]=y;
	                // The label hit area starts at the left padding, so it includes the checkbox.
	                hitRect[3]=padding+rowHeight+ft.stringWidth(text);
	                hitRect[4]=y+rowHeight;
	                hitRects.addElement(hitRect);
	                firstLine = false;
		            }
	              y += fontHeight;
		          text=rest;
		          overflow="";
		          if (text.equals("")) break;
	             }
	            // Other types draw a value field under the label; the same hitRect is added again
	            // and now holds the field bounds, which the visibility tests below use.
	            if(type!='0'){
	            	y+=3;
	            	
	            	if ((bgo & 2) == 0) { g.setColor(0xFFFFFF);g.fillRect(padding, y,rowWidth, fontHeight+2);g.setColor(0x000000);}
	            	g.drawRect(padding, y,rowWidth, fontHeight+2);
	            	hitRect[1]=padding;
	                hitRect[2]=y;
	                hitRect[3]=padding+rowWidth;
	                hitRect[4]=y+fontHeight+2;
	                hitRects.addElement(hitRect);
	            	g.setColor(0xFF0000);
                    if(selectedIndex==itemIndex)g.drawRect(padding-1,y-1,rowWidth+2, fontHeight+2+2);
	            	g.setColor(0x000000);
	            	int x=rowWidth;
                    // List rows reserve logoWidth at the right for the logo, and the value text is
                    // clipped before it.
                    if(type=='1'||type=='3') {
                    	if(logo!=null) g.drawImage(logo,padding+rowWidth-2,y+(fontHeight+2)/2,Graphics.RIGHT|Graphics.VCENTER);
                    	x=rowWidth-logoWidth;
                    	if(type=='1'){int j=0,optionCount=0,optionEnd=0;
                    	for(int loop=0;loop<itemAmount;loop++){
                    		if(itemTypes.charAt(loop)=='1'){
                    			optionCount=optionCounts[j++];optionEnd+=optionCount;
                    			}
                    		if(loop==itemIndex) break;
                    		}
                    		// Turns the stored option number into its label: Proxy Type "1" gives
                    		// options[8-3+1], HTTP.
                    		value=options[optionEnd-optionCount+Integer.parseInt(value)];
                    	}else value=editString((OpSel*perProfile+itemIndex+1)+"", null, null, 4);
                    	}
                    g.setClip(padding, y, x-2, fontHeight+2);
                    g.drawString(value, padding+2, y, Graphics.LEFT|Graphics.TOP);
                    g.setClip(0, 0, width, height);
	                   y+=fontHeight;
	              }
                y+=heightPadding;
                // The selected row counts as visible when its top or bottom lies within
                // rowHeight..height-rowHeight.
                if (itemIndex==selectedIndex && (hitRect[4]>=rowHeight && hitRect[4]<=height-rowHeight || hitRect[2]>=rowHeight && hitRect[2]<=height-rowHeight)) {
    	            selectedVisible=true;
    	            firstVisibleIndex=-1;
    	        }
                // Until the selection is seen, lastVisibleIndex follows the latest row ending
                // above the footer, and firstVisibleIndex takes the first row starting below the
                // header. At the selection, lastVisibleIndex is cleared when the row above starts
                // under the header, so Up scrolls instead of jumping.
                if(!selectedVisible){
                	if ((hitRect[4]<=height-rowHeight)) lastVisibleIndex=itemIndex;
                	}
                else if (lastVisibleIndex>=itemIndex || lastItemY<rowHeight) lastVisibleIndex=-1;
                if(!selectedVisible){ 
                	if(hitRect[2]>=rowHeight && firstVisibleIndex==-1) firstVisibleIndex=itemIndex;
                	}
                else if(itemIndex==selectedIndex+1 && hitRect[4]<=height-rowHeight) firstVisibleIndex=selectedIndex+1;
                lastItemY=hitRect[2];
	            }
	            	// y began at rowHeight-scrollY, so adding the scroll back gives the height in
	            	// content coordinates.
	            	contentHeight=y+tempScroll;
	        int dx = width-scrollBarWidth-1;          
	        // draw the scroll bar
	        g.drawLine(dx, 0, dx, height);         
	        // Thumb size and position scale with viewHeight/contentHeight, shifted by fontHeight
	        // past the header; viewHeight 260, contentHeight 520 and scroll 100 give height
	        // 130+fontHeight at y 50+fontHeight.
	        scrollBarHeight=viewHeight*viewHeight/contentHeight+fontHeight; 		  
	        scrollBarY=viewHeight*tempScroll/contentHeight+fontHeight; 

	        g.fillRect(dx, scrollBarY, scrollBarWidth, scrollBarHeight);
	        // paint background for the header and footer
	        g.fillRect(0, 0, width, fontHeight);
	        g.fillRect(0, height-fontHeight, width, height);
	               
	        g.setColor(0xFFFFFF);
	        g.drawString("HUI 2.00beta4", width/2, 0, Graphics.HCENTER|Graphics.TOP);
	        g.drawString(softKeyLabel[0], 3, height, Graphics.LEFT|Graphics.BOTTOM);
	        g.drawString(softKeyLabel[1], width-3, height, Graphics.RIGHT|Graphics.BOTTOM);
	        } 
        
			        
	    /**
	     * A press in the bottom rowHeight acts as a soft key when it falls within the left or
	     * right label width. In the content area, the first hitRect containing the point selects
	     * its row, and a press on the row already selected activates it like Fire.
	     */
	    public void pointerPressed(int x, int y) {
	        pressY=y;
	        scrollAtPress=scrollY;
	        if(y>=height-rowHeight){
                if (x<=ft.stringWidth(softKeyLabel[0])+3)
                   keyPressed(-6); // Left Softkey
                   else if (x >= width-ft.stringWidth(softKeyLabel[1])-3)	    
                   keyPressed(-7); // Right Softkey
		       }
	        else if(y>=rowHeight){
		        
		        for (int i=0; i<hitRects.size(); i++) {
		            int hr[]=(int[]) hitRects.elementAt(i);
		            if ((x>hr[1]) && (x<hr[3]) && (y>hr[2]) && (y<hr[4])) {
		                	  if(selectedIndex==hr[0]) {keyPressed(Canvas.KEY_NUM5);return;} selectedIndex=hr[0]; return;    
		              }
		        }
		    }
    }
		    public void pointerDragged(int x, int y) {
			        // Content follows the finger: dragging up 40 pixels raises scrollY by 40 from
			        // its value at the press; clamping waits for release.
			        scrollY=scrollAtPress-(y-pressY);
			        repaint();
		    }
		    public void pointerReleased(int x, int y) {
		    	// Key 0 triggers only the final clamp in keyPressed.
		    	keyPressed(0);
			    repaint();
		    }
		    
		    
		    /**
		     * id is not read. Mode 0 opens or creates the store, 1 closes it, 2 loads every
		     * record, 4 appends all slots as records, and 5 rewrites only the pending slots. Modes
		     * 4 and 5 clear the pending edits, reopen the store and return true; mode 0 returns
		     * true, mode 2 whether records exist, and the others false. Any exception is printed
		     * and gives false.
		     */
		    public static boolean loadRecordStore(int id, int mode){ 
			    
			    try{
			    	byte[] d = new byte[300];
			    	boolean edited=false;
			    	int i2=0;
			    	if(mode==0) {rs = RecordStore.openRecordStore(rmsHandler,true);return true;}
			    	if(mode==1){
			    	rs.closeRecordStore();
			    	}else{
			    	
			    	if(mode==2){ // LOAD RMS INTO TABLES               
			    		String s;
			    		int n=rs.getNumRecords();
			    		for(int i1=1;i1<=n;i1++){
			    			d=rs.getRecord(i1);
			    			// Record ids start at 1, so record i1 is slot i1-1; a null record
			    			// reads as an empty string, and recordValues is appended to without
			    			// clearing.
			    			recordValues.addElement((s=(d!=null?new String(d):new String(""))));    			
			    		if(i1<=sharedRows){
			    			values[i1-1]=s;
			    		}
			    		// Record sharedRows holds the profile number. For example, OpSel 1 gives
			    		// i2=18, so slots 18..30 fill values[5..17].
			    		if(i1==sharedRows) {OpSel=Integer.parseInt(s);edited=true;i2=OpSel*perProfile+sharedRows;}
			    		else if(edited && i1-1>=i2 && i1-1<i2+perProfile) values[i1-1-i2+sharedRows]=s;
			    		} 
			    		return n>0;
			    	}
			    	
			    if(mode==4){  // ALL INTO RMS 	   
			    for(int i=0;i<recordValues.size();i++){
			    	// Each slot is written with its pending edit if any, else its loaded value,
			    	// and recordValues takes the same value.
			    	String value=editString(i+"", null, null, 4);
			     	recordValues.setElementAt(value,i);
			    	d=value.getBytes();           
			    	rs.addRecord(d, 0, d.length);
			    	}  
			    	edited=true;
                  }
			    
			    else if(mode==5){  // PARTIAL INTO RMS
			    // An empty store has no records to overwrite, so mode 4 writes them all and clears
			    // tab itself.
			    if(rs.getNumRecords()==0) {
			    	loadRecordStore(0, 4);
			    	return false;
			    }
			    for(int i=0;i<tab[0].size();i++){
			    	int i3=Integer.parseInt((String)tab[0].elementAt(i));
			    	if(i3!=-1)
			    	recordValues.setElementAt(tab[1].elementAt(i),i3);
			    	d=((String)recordValues.elementAt(i3)).getBytes();
                    rs.setRecord(i3+1, d, 0, d.length);
			    	}
			    	edited=true;
                  }
			    	}
			    if(mode!=4 && mode!=5) return false;
			    if(edited){ tab[0].removeAllElements(); tab[1].removeAllElements(); }
			    loadRecordStore(0, 1); loadRecordStore(0, 0);
			    return edited;
			    }catch(Exception e){System.out.println(e);return false;}
			    }
		    
		    
		    /**
		     * When enabled and url is non-null, applies the filter rules, Remove Port, Add Port,
		     * the proxy setting and then the three queries, in that order. Otherwise url is
		     * returned as given.
		     */
		    public static String processUrl(String url, boolean enabled){
		    	if(enabled){
		    		String r=url;
		    		if(r!=null){
		    			r=serverPrefix(r, 3);
		    			// Add Port holds port text and is added only when the host has none.
		    			if(values[queryBase+5].equals("1")) r=editString(r, null, null, 2);           // remove port
		    			if(values[queryBase+4].length()>0) r=editString(r, values[queryBase+4], null, 0); // add port
		    			if(values[configBase].length()>0 && proxyType==1) r=serverPrefix(r, 0);
		    			else remoteAdr=proxyType>0?values[configBase]:"";
		    			int i=r.indexOf("://")+3;
		    			if(r.length()>i){
		    				int j=r.indexOf("/",i+1);
		    				if(j==-1) j=r.length();
		    				r=r.substring(0,i)+values[queryBase]+r.substring(i,j)+values[queryBase+1]+r.substring(j)+values[queryBase+2];
		    			}
		    		}
		    		return r;
		    	}
		    	return url;
		    }
		    
		    public static String processUrl(String url){
		    	return processUrl(url, true);
		    }
		    
		    /**
		     * Mode 0 builds recordValues and values from descriptor properties; mode 1 rebuilds
		     * values and proxyType from recordValues for the selected profile; any other mode
		     * returns false.
		     */
		    public static boolean loadSettings(int mode){
		    	if(mode==0){ // defaults from the application descriptor
		    		recordValues.removeAllElements();
		    		for(int i=0;i<sharedRows-1;i++){
		    			String p=midlet.getAppProperty("Handler"+i);
		    			// Defaults: Show On Start on, text fields empty, the rest "0". Row
		    			// sharedRows-1 is filled from OpSel below.
		    			String s=p==null?(i==0?"1":(itemTypes.charAt(i)=='2'?"":"0")):p;
		    			values[i]=s;
		    			recordValues.addElement(new String(s));
		    		}
		    		String p=midlet.getAppProperty("OpSel");
		    		if(p!=null) OpSel=Integer.parseInt(p);
		    		String s=OpSel+"";
		    		values[sharedRows-1]=s;
		    		recordValues.addElement(new String(s));
		    		// Profile k's field j comes from property (k+1)HandlerMj, else DHandlerMj,
		    		// else the type default; profile 2's Primary Server (j=1) reads 3HandlerM1.
		    		// tab[2] keeps these defaults in slot order.
		    		for(int i=0;i<multi;i++){
		    			for(int j=0;j<perProfile;j++){
		    				String p1=midlet.getAppProperty((i+1)+"HandlerM"+j);
		    				if(p1==null) p1=midlet.getAppProperty("DHandlerM"+j);
		    				String s1=p1==null?(itemTypes.charAt(sharedRows+j)=='2'?"":"0"):p1;
		    				tab[2].addElement(s1);
		    				if(i==OpSel) values[j+sharedRows]=s1;
		    				recordValues.addElement(new String(s1));
		    			}
		    		}
		    		return true;
		    	}
		    	if(mode==1){ // current profile from the loaded records
		    		// Pending edits are not consulted here, so this is called after they are
		    		// written.
		    		OpSel=Integer.parseInt((String)recordValues.elementAt(sharedRows-1));
		    		int base=OpSel*perProfile+sharedRows;
		    		for(int i=0;i<itemAmount;i++){
		    			int index=i<sharedRows?i:base+i-sharedRows;
		    			values[i]=(String)recordValues.elementAt(index);
		    		}
		    		// Proxy Type holds 0 for No Proxy, 1 for HTTP and 2 for Host, in the order of
		    		// its options.
		    		proxyType=Integer.parseInt(values[configBase-1]);
		    		return true;
		    	}
		    	return false;
		    }
		    
		    /**
		     * Adds X-Online-Host when remoteAdr is non-empty, plus Basic Proxy-Authorization when
		     * credentials exist and a proxy type is chosen. remoteAdr starts null, so processUrl
		     * must run first.
		     */
		    public static void setRequestHeaders(HttpConnection connection) throws java.io.IOException{
		    	if(!remoteAdr.equals("")){
		    		connection.setRequestProperty("X-Online-Host", remoteAdr);
		    		String auth=serverPrefix("", 2);
		    		if(!auth.equals("") && proxyType!=0) connection.setRequestProperty("Proxy-Authorization", auth);
		    	}
		    }
		    
		    /**
		     * Nearest-neighbour scaling through ARGB arrays, keeping alpha; scaling 100 to 50
		     * pixels wide samples every second column.
		     */
		    public static Image resizeImage(Image image, int newWidth, int newHeight){
		    	int srcWidth=image.getWidth();
		    	int srcHeight=image.getHeight();
		    	int[] src=new int[srcWidth*srcHeight];
		    	image.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		    	int[] dst=new int[newWidth*newHeight];
		    	for(int y=0;y<newHeight;y++){
		    		int dstRow=y*newWidth;
		    		// The row index is truncated before multiplying by srcWidth, so the offset
		    		// lands on a row start.
		    		int srcRow=y*srcHeight/newHeight*srcWidth;
		    		for(int x=0;x<newWidth;x++){
		    			dst[dstRow+x]=src[srcRow+x*srcWidth/newWidth];
		    		}
		    	}
		    	return Image.createRGBImage(dst, newWidth, newHeight, true);
		    }
		    
		    /**
		     * Shows the settings over the current screen, remembering that screen for Back and
		     * Save, with selection and scroll reset to the top.
		     */
		    public static void showSettings(){
		    	previousDisplayable=Display.getDisplay(midlet).getCurrent();
		    	hasPreviousScreen=true;
		    	selectedIndex=0;
		    	scrollY=0;
		    	if(softKeyLabel[1].equals("Exit")) softKeyLabel[1]="Back";
		    	Display.getDisplay(midlet).setCurrent(instance);
		    	// width stays 0 until sizeChanged runs, so full-screen mode is requested only
		    	// then.
		    	if(width==0) instance.setFullScreenMode(true);
		    }
		    
		    /**
		     * With bgo bit value 1, the background is rescaled to the screen minus header and
		     * footer; rowHeight is 0 before the first paint, so an earlier resize uses the full
		     * height.
		     */
		    public void sizeChanged(int w, int h){
		    	width=w;
		    	height=h;
		    	contentHeight=0;
		    	if((bgo & 1)==1 && bg!=null) bg=resizeImage(bg, w, h-rowHeight*2);
		    	repaint();
		    }
			    
		    /**
		     * Chosen by ss, any other giving "": 0 adds port s2 when the host has none, 1 replaces
		     * the host with s2, 2 removes the port, 3 replaces every s2 with s3 ignoring case, 4
		     * reads slot s with a pending edit winning.
		     */
		    public static String editString(String s, String s2, String s3, int ss){
		    	if(ss==0){
			    	int i,j; 				                
		            i=s.indexOf("://")+3;
		            if(i==2) i=0;    // = 0 if there's no "://"
		            j=s.indexOf(":",i); 
		            int i2=s.indexOf("/",i);  // and the server is just beyond that
			        if(j==-1 || i2!=-1 && j>i2){
			        	if(i2==-1) s+=":"+s2;
			            else s=s.substring(0,i2)+":"+s2+s.substring(i2,s.length());
			            }
			        return s;
		    	}
		    	if(ss==1){
			    	int i,j; 			
			    	String r="";
		            i=s.indexOf("://")+3;
		            if(i==2) i=0; else r=s.substring(0,i);
		            j=s.indexOf("/",i); 
		            if(j==-1) j=s.length();
		            return r+s2+s.substring(j,s.length());
		    	}
		    	if(ss==2){
			    	int i,j; 				                
		            i=s.indexOf("://")+3;
		            if(i==2) i=0;    // = 0 if there's no "://"
		            j=s.indexOf(":",i); 
		            int i2=s.indexOf("/",i);  // and the server is just behind that
			        if(j<i2 && j!=-1) s=s.substring(0,j)+s.substring(i2,s.length());
			        else if(i2==-1 && j!=-1) s=s.substring(0,j);
			        return s;
		    		}
		    	if(ss==3){
			    	int i=0-s3.length();
			    	// Each search resumes just past the inserted s3, so an s3 containing s2, such
			    	// as " foo" for "foo", is not replaced again.
			    	do{
			    		i=s.toLowerCase().indexOf(s2.toLowerCase(),i+s3.length()); 
				     if(i!=-1){
				      s=s.substring(0,i)+s3+s.substring(i+s2.length());
				    }
			    		}while(i!=-1);
				    	
				    	return s;	
		    		}
		    	if(ss==4){
		    		int i=Integer.parseInt(s);
		    		String r;
		    		i=tab[0].indexOf(s);
		    		// Pending values are found by the same decimal key putValue stores; a
		    		// non-numeric s throws NumberFormatException.
		    		r=i==-1?(String)recordValues.elementAt(Integer.parseInt(s)):(String)tab[1].elementAt(i);
		    		return r;
		    	}
		    	return "";
		    }
		    }
