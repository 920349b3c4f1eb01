/*
 * Draws numeric strings from a static set of twelve images, loaded once from the "/MAIN/picsNum"
 * bundle, placing one image per character 8 pixels apart.
 */
package unnamed;

import MAIN.CMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberRenderer
	{
		// used for creating numbers
		public static Image[] digits;
		
		public static void loadDigits()
	    {
	    	try
	    	{
	    	if(digits==null)
	    	{
	    		// Slots 0 to 9 hold the digits, 10 the '+' sign and 11 the '%' sign.
	    		digits=new Image[12];
	    		CMIDlet.loadImageRes(digits,null,"/MAIN/picsNum",false);
	    	}
	    	}catch(Exception e){}
	    }
	    
	    public static void drawNumber(Graphics gr,int x,int y,String line)
	    {
	    	try
	    	{
	    	for(int i=0;i<line.length();i++)
			{
	    			int digit=0;
	    			
	    			// select
	    			switch(line.charAt(i))
	    			{
	    				case '+':
	    					digit=10;break;
	    				case '%':
	    					digit=11;break;
	    				default:
	    					// Any other character makes parseInt throw, so the earlier characters
	    					// stay drawn and the rest are skipped.
	    					digit=Integer.parseInt(""+line.charAt(i));break;
	    			}
	    			
	    				// For "25%", images 2, 5 and 11 go at x, x+8 and x+16.
	    				drawDigit(gr,x+(i*8),y,digit);
			}
	    	}
	    	catch(Exception e)
	    	{
	    		System.out.println("Src: "+line);
	    		e.printStackTrace();
	    	}
	    }
	    
	    private static void drawDigit(Graphics gr,int x,int y,int n)
	    {
	    	gr.drawImage(NumberRenderer.digits[n],x,y,Graphics.TOP|Graphics.LEFT);
	    }
	}
