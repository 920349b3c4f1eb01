package unnamed;

import MAIN.CMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Кастомный битмап-шрифт: чтение файлов шрифта, отрисовка строк
 * с переносом и выравниванием, измерение ширины.
 */
public final class BitmapFont {
	
	private static Font font = Font.getDefaultFont();
		
	private static Image[][] glyphImages;
	public static  int [][][] glyphWidths;
	public static  int [][]   glyphYs;
	public static  String[][] glyphChars;
	private static final int COUNT_FONT=3;
	
	private static int pageIndex = 0;
	
	private static Object lock = new Object();
	
	public BitmapFont()
	{
		
	}

	public static void loadFonts() {
		try {
			if (glyphImages == null) {
				
				fontHeights=new int [COUNT_FONT];
				letterSpacing = new int [COUNT_FONT];
				
				glyphYs = new int[COUNT_FONT][]; 
				glyphImages = new Image[COUNT_FONT][]; 
				glyphWidths = new int[COUNT_FONT][][];
				glyphChars = new String[COUNT_FONT][]; 
				
				readFontFile("fontOrange",0);
			}
		} catch (Exception e) {
		}
	}
	
	private static int [] fontHeights;
	private static int [] letterSpacing; // расстояние между буквами (уменьшение или увеличение расстояния между буквами)
		
		private static void readFontFile(String fileName, int fontID ) {
		
		DataInputStream dis = new DataInputStream( CMIDlet.instance.getClass().getResourceAsStream( fileName ) );
		try
		{
			fontHeights[fontID]=dis.readByte()+4;
			
			byte pagesCount = dis.readByte();
						
			glyphImages[fontID] = new Image[pagesCount];
			glyphWidths[fontID] = new int[pagesCount][];
			glyphChars[fontID] = new String[pagesCount];
			glyphYs[fontID] = new int[pagesCount];
			
			
			for (int p = 0; p < pagesCount; p++) 
			{
				byte pageLength= dis.readByte();
				glyphWidths[fontID][p] = new int[pageLength];
				
				for(int i = 1; i < pageLength; i++) {
					glyphWidths[fontID][p][i] = dis.readByte();
				}

				for(int i = 1; i < pageLength; i++) {
					glyphWidths[fontID][p][i]+= glyphWidths[fontID][p][i - 1];			
					System.out.print(" "+glyphWidths[fontID][p][i]);
				}
				System.out.println("");
			}
			
			for (int p = 0; p < pagesCount; p++) {
				glyphChars[fontID][p] = dis.readUTF();
			}

			for (int p = 0; p < pagesCount; p++) {
				glyphYs[fontID][p] = dis.readByte(); // Y к которому нужно добавить высоту символа
			}

			int [] sizes = new int [pagesCount];
			for (int i = 0; i < pagesCount; i++) {
				sizes[i] = dis.readInt();
			}

			// read in order
			for (int i = 0; i < pagesCount; i++) {
				glyphImages[fontID][i] = readGlyphImage(dis, sizes[i]);
			}						
									
			dis.close();
			
		}
		catch (Exception exception) {
			exception.printStackTrace(); 
		}
		
		System.gc();
	}
	
	private static Image readGlyphImage( DataInputStream dis, int len )
	{
		byte [] bttmp = new byte [len];
		try
		{
			dis.readFully(bttmp);
		}catch (Exception exception){exception.printStackTrace(); }	
		
		if(len>10)
		{
			return Image.createImage( bttmp, 0, len );
			 
		}else
		{
			return null;
		}
	}	

	public static int getFontHeight(int fontID)
	{
		if(fontID==100) {
			return font.getHeight();
		}else {
			return fontHeights[fontID-101];			
		}
	}
	
	
	  public static int stringWidth(String str, int fontID) {
		if(fontID==100) {
			return font.stringWidth(str);
		} else {
			int index=fontID-101;
			int bad_chars=0;
		    int width=0;
		    for(int i=0; i<str.length();i++)
		    {
		    	String temp=str;
		    	synchronized(lock) {
			    	int idxxx;
			        if ((idxxx = findGlyph(temp.charAt(i), index)) == -1) // символа нет в шрифте
			        { 
			        	bad_chars++;
			        }
			        else {
				    	try
				        {		    		
					    	width += getGlyphOffsets(index)[idxxx + 1] - getGlyphOffsets(index)[idxxx ]
					                        + letterSpacing[index];
				        }
				        catch (Exception exception){ }	
			        }
		        }
		    }
		    
		    return ( (width + bad_chars*4) - letterSpacing[index] );
		}	    
	  }	
    
		
	  private static int lastLineCount=0;
	  private static int [] counts = {0,2162464};
	  
	  private static int drawLines(Graphics g, String []lines, int x1, int gameY, int dev_p_1, int fontID){
		 for (int i = 0; i < lines.length; i++) {
			    drawString(g, lines[i], x1, gameY + (i * getFontHeight(fontID) ), dev_p_1, fontID);
		 }
		 lastLineCount=lines.length;
		 return 0;
	  }

	  public static int drawWrapped(Graphics g, String valStr,  int dev_parm_1, int dev_parm_2, 
			                        int dev_parm_3,  int dev_p_1, int fontID)  {
		  if(fitsWidth(valStr, dev_parm_3, fontID)) {
		    drawString(g, valStr, dev_parm_1, dev_parm_2, dev_p_1, fontID);
		    return 0;
		  }
		  String[] lines = wrapAll(valStr, dev_parm_3, fontID);
		  drawLines(g, lines, dev_parm_1, dev_parm_2, dev_p_1, fontID);	
		  lastLineCount=lines.length;
		  return 0;
	  }
	  
	  private static boolean fitsWidth(String fStr, int sP, int fontID) {
		    if(stringWidth(fStr, fontID) <= sP) {
		    	return true;
		    }
		    return false;
	  }
	  
	  public static int getLineCount()
	  {
		return lastLineCount;  
	  }
	  
	  private static int splitDivisor = 6;
	 private  static String[] wrapText(String fStr, int sP, int lines, int fontID)
	    {
	        int splitStep = sP / splitDivisor;
	        String[] words = splitWords(fStr);
	        String buffer;
	        Vector vector = new Vector();
	        int i;

	        buffer = words[0];
	        int fbWidth = stringWidth(buffer, fontID);
	        int substrBegin = 0;

	        if(words.length == 1 && fbWidth <= sP)
	        {
	        	 vector.addElement(words[0]);
	        }

	        while(fbWidth > sP)
	        {
	            int pieceEnd = Math.min(substrBegin + splitStep, words[0].length());
	            vector.addElement(words[0].substring(substrBegin, pieceEnd));
	            buffer = words[0].substring(pieceEnd);
	            substrBegin += splitStep;

	            fbWidth = stringWidth(buffer, fontID);
	            if(words.length == 1 && fbWidth <= sP) { 
	            	vector.addElement(buffer);
	            }
	        }

	        for(i = 1; i < words.length; i++)
	        {
	            if(fbWidth + stringWidth(words[i], fontID) + 1 > sP)
	            {
	                vector.addElement(buffer);
	                buffer = words[i];
	                fbWidth = stringWidth(buffer, fontID);
	                substrBegin = 0;
	                while(fbWidth > sP)
	                {
	                    int pieceEnd = Math.min(substrBegin + splitStep, words[i].length());
	                    vector.addElement(words[i].substring(substrBegin, pieceEnd));
	                    buffer = words[i].substring(pieceEnd);
	                    substrBegin += splitStep;
	                    fbWidth = stringWidth(buffer, fontID);
	                }
	            } else
	            {
	                buffer = buffer + " " + words[i];
	                fbWidth = stringWidth(buffer, fontID);
	            }
	            if(i == words.length - 1) {
	            	vector.addElement(buffer);
	            }
	            if(lines != -1 && vector.size() >= lines) {
	                break;
	            }
	        }

	        String[] resultStringArray = new String[vector.size()];
	        vector.copyInto(resultStringArray);
	        return resultStringArray;
	    }

	    private static String[] wrapAll(String fStr, int sP, int fontID)
	    {
	        return wrapText(fStr, sP, -1, fontID);
	    }
	 
	 
	 private static String[] splitWords(String editString)
	 {
		 String[] s;
		editString = editString.trim(); // возвращают копию String, из которой удалены пробелы в начале и конце строки       
	        Vector checkPoints = new Vector();
	        
	        int wordBegin = 0;

	        for(int i = 0; i < editString.length(); i++)
	        {
	            char chr = editString.charAt(i);
	            if(chr == ' ')
	            {
	                checkPoints.addElement(editString.substring(wordBegin, i));
	                wordBegin = i + 1;
	            }
	        }

	        checkPoints.addElement(editString.substring(wordBegin, editString.length()));
	        
	        s = new String[checkPoints.size()];

	        checkPoints.copyInto(s);

	        return s;
	 }
	
	public static void drawString(Graphics g, String s, int xx, int yy, int anchor_, int fontID ) {
				
		if(fontID==100){
			if(anchor_==3){anchor_=17;}
			int gColor = g.getColor();
			g.setColor(0x000000);		
			g.drawString(s, xx, yy, anchor_);			
			g.setColor(gColor);
			return;
		}
		
		int index=fontID-101;
		
		lastLineCount=1;
		
		int mFontHeight=fontHeights[index];
		
		int xTemp=0, maxXX=g.getClipHeight(), maxYY=g.getClipWidth(), startX=g.getClipX(), startY=g.getClipY();
				
	    if(anchor_==3) //HCENTER | VCENTER // xx = x - stringWidth(str) / 2 yy = y - FONT_HEIGHT / 2
	    {
	    	xx-=stringWidth(s, fontID)/2;
	    	yy-=mFontHeight/2;
	    }
		
	    //По правому краю x = x - stringWidth(str) 
		if(anchor_==(Graphics.RIGHT | Graphics.TOP)) {xx-=stringWidth(s, fontID);}
		
		for (int i = 0; i < s.length(); i++)
		{
			try
			{
				boolean not_found = false;
				int idxxx, left = 0, right = 0;
				
				synchronized(lock) {					
					if ((idxxx = findGlyph(s.charAt(i), index)) == -1) {
						not_found = true;
					} else {
						right = getGlyphOffsets(index)[idxxx + 1];
						left  = getGlyphOffsets(index)[idxxx];
					}
				}				
				
				if ( (s.charAt(i) != ' ') && (!not_found) ) {
					
					g.setClip(xx, yy + glyphYs[index][pageIndex], (right - left) , mFontHeight);
					g.drawImage(glyphImages[index][pageIndex] ,
							xx -left,
							yy + glyphYs[index][pageIndex],
						   Graphics.LEFT | Graphics.TOP );
					xx+=(right - left) + letterSpacing[index];
				} else {
					if (s.charAt(i) == ' ') {
						xx+=4;						
					}
				}
				
				

			}
			
			catch (Exception exception)
			{
				exception.printStackTrace(); 
			}			
		}
		g.setClip(startX, startY, maxYY, maxXX);
	}
	
    private static int[] getGlyphOffsets(int index)
    {
        return glyphWidths[index][pageIndex];
    }
	
	// ищет символ по страницам шрифта, найденную страницу запоминает в pageIndex
	private static int findGlyph(char ch, int index)
	{
	    for(int i = 0; i < glyphWidths[index].length; i++)
	    {
	        if(glyphChars[index][i].length() == 2)
	        {
	            if(glyphChars[index][i].charAt(0) <= ch && ch <= glyphChars[index][i].charAt(1))
	            {
	            	pageIndex = i;
	                return ch - glyphChars[index][i].charAt(0);
	            }
	        } else
	        if(glyphChars[index][i].length() == 3)
	        {
	            if(glyphChars[index][i].charAt(0) <= ch && ch <= glyphChars[index][i].charAt(1))
	            {
	            	pageIndex = i;
	                return ch - glyphChars[index][i].charAt(0);
	            }
	            if(glyphChars[index][i].charAt(2) == ch)
	            {
	            	pageIndex = i;
	                return glyphWidths[index][i].length - 2;
	            }
	        } else
	        if(glyphChars[index][i].indexOf(ch) != -1)
	        {
	        	pageIndex = i;
	            return glyphChars[index][i].indexOf(ch);
	        }
	    }

	    return -1;
	}
}
