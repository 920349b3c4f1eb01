/*
 * Runs the MIDlet. On start it either restores the saved settings or sets defaults, then loads the
 * digit images and shows the menu. After that it swaps the menu and game canvases on the display
 * as they call back. Sound, current score, level and a seven-entry high score table live in public
 * fields. saveSettings and loadSettings move these fields to and from record 1 of the "/settings"
 * store in one fixed byte order. The static instance must be set before any resource is loaded,
 * because loadImageRes reads resources through it. It also builds a looping MIDI player and
 * unpacks bundles of length-prefixed images.
 */
package MAIN;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BlockDropCanvas;
import unnamed.MenuCanvas;
import unnamed.NumberRenderer;

public class CMIDlet extends MIDlet
{
    		public BlockDropCanvas gameScreen=null;
    		public MenuCanvas menuScreen=null;

			/**
			 * Set in startApp; loadImageRes opens resources through it, so it is null until then.
			 */
			public static CMIDlet instance=null;
			public static int tickMillis=40;
			public String graphicsPath="/GFX_240x320";
			public int screenWidth=240,screenHeight=320;
			
			// myMUSIC
			public Player music = null;
			
			// STORE
			// persistent data
			public boolean firstLaunch=true;
			/**
			 * A positive score found at start sets resumed.
			 */
			public long score=0,levelIndex=0;
			public boolean soundEnabled=true,resumed=false;
			/**
			 * Kept in descending order; insertHighScore depends on this, and resetSettings seeds
			 * it that way.
			 */
			public long[] highScores=new long[7];

			
        	public void startApp()
            {
        		// RMS check
        		if(recordStoreExists("/settings"))
        		{
        			loadSettings();
        			if(score>0) resumed=true;
        		}
        		else	resetSettings();
        		
        	    // Must come before loadDigits, which reaches loadImageRes and so needs instance.
        	    instance=this;
        	    
        	    // num res load
        	    NumberRenderer.loadDigits();
            	
        	    // menu
        	    showMenu(null);
        }

		public void pauseApp(){}

        public void destroyApp(boolean unconditional) { }

        public final void showGame()
        {
        	gameScreen=null;
        	menuScreen=null;
        	gameScreen=new BlockDropCanvas(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            // The field is dropped after setCurrent, so it does not hold the canvas here;
            // System.gc is then requested.
            gameScreen=null;System.gc();
        }
        public final void showMenu(BlockDropCanvas parent)
        {
        	menuScreen=null;
        	gameScreen=null;
        	
            	// parent is passed through to MenuCanvas; startApp passes null.
            	menuScreen=new MenuCanvas(this,parent);
                Display.getDisplay(this).setCurrent(menuScreen);
                menuScreen=null;
            System.gc();
        }
        
        /**
         * Shows an existing game canvas again instead of building a new one as showGame does.
         */
        public final void showCanvas(BlockDropCanvas game)
        {
			menuScreen=null;
			
				Display.getDisplay(this).setCurrent(game);
        }
        
		//-----------------------------------------------------------------------------
        /**  Return true if record with specified name exists.  
        *@param  recStoreName Record store name.  
        *@return True if record exists (alive).  
        */
        
        public static boolean recordStoreExists(String recStoreName) 
        {
          try 
          {
              // Opening with create set to false throws a RecordStoreException when the store is
              // absent, which lands in the catch and gives false.
              RecordStore rs = RecordStore.openRecordStore(recStoreName,false);
              rs.getSize();
              rs.closeRecordStore();
              System.out.println("'"+recStoreName+"' : is alive");
              return true;
          } 
          catch (RecordStoreException e) 
          {
              e.printStackTrace();
              System.out.println("'"+recStoreName+"' : is not alive");
              return false;
          }
        }
        
        public final void saveSettings()
        {
        	// set store data
        	ByteArrayOutputStream baos=new ByteArrayOutputStream();
    		DataOutputStream dos=new DataOutputStream(baos);
    		
    		try 
            {
	    			RecordStore myStore = RecordStore.openRecordStore("/settings", true);
	    			
	    			// Record layout is 73 bytes: the sound flag as one byte, levelIndex and score
	    			// as 8-byte longs, then the seven high scores; loadSettings must read them in
	    			// this same order.
	    			dos.writeBoolean(soundEnabled);
	    			dos.writeLong(levelIndex);
	    			dos.writeLong(score);
	    			for(int i=0;i<7;i++)
	    				dos.writeLong(highScores[i]);
	            	byte[] b=baos.toByteArray();
	            	// settings are read back from record 1, so overwrite it when present
	            	if(myStore.getNumRecords()>0) myStore.setRecord(1, b, 0, b.length);
	            	else myStore.addRecord(b, 0, b.length);
	            	
	            	// finish
	            		myStore.closeRecordStore();
	            		
	            		baos.close();
	            		dos.close();
	            		
	            		System.out.println("'"+"/settings"+"' : was written");
            } 
            catch (Exception e) 
            {
            	e.printStackTrace();
            	System.out.println("'"+"/settings"+"' : wasn't written");
            }
        }
        
        public final void loadSettings()
        {
	        
	        RecordStore store = null;
	        try
	        {
	            // Throws when the store is absent, which goes to the catch; startApp calls this
	            // only after recordStoreExists.
	            store = RecordStore.openRecordStore("/settings", false);

	            byte[] b = store.getRecord(1);
	            ByteArrayInputStream bais = new ByteArrayInputStream(b);
    			DataInputStream dis = new DataInputStream(bais);
    			
    			soundEnabled=dis.readBoolean();
    			levelIndex=dis.readLong();
    			score=dis.readLong();
    			for(int i=0;i<7;i++)
    				highScores[i]=dis.readLong();
    			store.closeRecordStore();
    			
	            bais.close();
	            dis.close();
	            
        		System.out.println("'"+"/settings"+"' : was read");
	        	} 
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        		System.out.println("'"+"/settings"+"' : wasn't read");
	        		// The store may already be open when a read fails, so it is closed here as
	        		// well.
	        		try{if(store!=null)store.closeRecordStore();}catch(Exception ce){}
	            }
        }
        
        public final void resetSettings()
        {
        	// set new data
        	highScores[0]=127200;
        	highScores[1]=80300;
        	highScores[2]=64300;
        	highScores[3]=12100;
        	highScores[4]=4100;
        	highScores[5]=0;
        	highScores[6]=0;
        	score=0;
        	levelIndex=0;
        	soundEnabled=true;
        }
        
        public final void insertHighScore()
        {
        	// A score not above the lowest entry cannot enter the table.
        	if(score<=highScores[highScores.length-1])return;
        	int i=0;
        	while(true)
        	{
        		if(i>=highScores.length)break;
        		// A score equal to an existing entry is not added a second time.
        		if(score==highScores[i])return;
        		if(score>highScores[i])break;
        		i++;
        	}
        	
    		// Entries from i onward shift down one place and the last is dropped. With the default
    		// table and score 50000, i stops at 3 because 50000 > 12100. 12100 and 4100 move to
    		// slots 4 and 5, giving 127200, 80300, 64300, 50000, 12100, 4100, 0.
    		if(i<highScores.length-1)
    		{
				for(int j=highScores.length-2;j>=i;j--)
				{
					highScores[j+1]=highScores[j];
				}
    		}
    		highScores[i]=score;
        }
		
        public static void deleteStore(String storeN)
        {
        	try
	        {
	            // Opening without create fails on a missing store. The store is closed first
	            // because deleteRecordStore refuses a store that is still open.
	            RecordStore store = RecordStore.openRecordStore(storeN, false);
    			// close
    			store.closeRecordStore();
    			RecordStore.deleteRecordStore(storeN);
        		System.out.println("'"+storeN+"' : was killed");
	        }
	        catch (RecordStoreException e) 
	        {
	        	e.printStackTrace();
	        	System.out.println("'"+storeN+"' : wasn't killed");
	        }
        }

        public final void startMusic()
        {
        	try 
        	{
				if(music==null)
				{
					// Built only once, since music stays non-null afterwards. It is prefetched but
					// not started here, and loop count -1 repeats it without end. Any failure is
					// swallowed.
					music=Manager.createPlayer(this.getClass().getResourceAsStream("/midi/background.mid"),"audio/midi");
					music.prefetch();
					music.setLoopCount(-1);
				}
                }catch(Exception e){}
            }
        
        /**
         * The bundle starts with an int count, then that many int byte lengths, then each entry's
         * bytes back to back. With state null every entry is decoded. Otherwise entries marked
         * false are dropped and skipped, and entries marked true are decoded only when their slot
         * is empty. imgs, and state if given, need at least count slots.
         */
        public static void loadImageRes(Image[] imgs,boolean[] state,String resource,boolean collectEnd)
        {
        	DataInputStream dis=new DataInputStream(instance.getClass().getResourceAsStream(resource));
        	try
        	{
        	// read length
        	int[] length=new int[dis.readInt()];
        	for(int i=0;i<length.length;i++)
        		length[i]=dis.readInt();
        	
        	// unload if unneeded
        	if(state!=null)
        		for(int i=0;i<length.length;i++){if(!state[i])if(imgs[i]!=null)imgs[i]=null;}
        	
        	System.gc();
        	
        	// load
        	for(int i=0;i<length.length;i++)
        	{
        		if(state!=null)
        		{
        			if(state[i])
        			{
        				if(imgs[i]!=null)
        				{
        					// Each entry's bytes must still be consumed so the stream stays
        					// aligned with the next entry.
        					dis.skipBytes(length[i]);
        				}
        				else
        				{
        					imgs[i]=readImage(dis,length[i]);
        				}
        			}
        			else
        			{
        				dis.skipBytes(length[i]);imgs[i]=null;
        			}
        		}
        		else imgs[i]=readImage(dis,length[i]);
        	}
        	
        	dis.close();
        	}catch(Exception e){e.printStackTrace();}
        	
        	System.gc();
        }
        
        /**
         * Reads exactly len bytes even when they form no image, so the caller's stream stays
         * positioned at the next entry.
         */
        private static Image readImage(DataInputStream dis,int len)
        {
        	byte[] b=new byte[len];
        	try{dis.readFully(b);}catch(Exception e){e.printStackTrace();}
        	
        	// entries of 10 bytes or less hold no image
        	if(len>10)return Image.createImage(b,0,len);
        	else return null;
        }
}
