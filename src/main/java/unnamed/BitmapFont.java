/*
 * Renders text either with the platform's default font (fontID 100) or with bitmap fonts read from
 * resource files, where fontID 101 and up maps to table slot fontID-101. loadFonts allocates the
 * per-font tables once, and readFontFile fills one slot from a binary stream holding the height,
 * per-page glyph widths, character sets, vertical offsets and encoded page images. findGlyph finds
 * a character's page and glyph number and stores the page in the shared pageIndex, which
 * getGlyphOffsets and drawString then read, so lookups and offset reads run together under lock.
 * drawWrapped breaks text into lines with wrapText and records how many were drawn for
 * getLineCount.
 */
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
		
	/**
	 * Per font slot, one image per page, with that page's glyphs laid side by side horizontally.
	 */
	private static Image[][] glyphImages;
	/**
	 * glyphOffsets[font][page][g] is the x where glyph g starts in the page image; the glyph ends
	 * at entry g+1, and entry 0 stays 0.
	 */
	public static  int [][][] glyphOffsets;
	/**
	 * Per page, a y added to the draw position and the clip top when that page's glyphs are drawn.
	 */
	public static  int [][]   glyphYs;
	public static  String[][] glyphChars;
	private static final int COUNT_FONT=3;
	
	/**
	 * Page picked by the latest findGlyph call; it is shared by all fonts and threads, so it is
	 * read straight after findGlyph while holding lock.
	 */
	private static int pageIndex = 0;
	
	/**
	 * Guards findGlyph together with the offset reads that depend on the pageIndex it sets.
	 */
	private static Object lock = new Object();
	
	public BitmapFont()
	{
		
	}

	public static void loadFonts() {
		try {
			// Tables are allocated on the first call only, so later calls do nothing; any
			// exception is ignored.
			if (glyphImages == null) {
				
				fontHeights=new int [COUNT_FONT];
				letterSpacing = new int [COUNT_FONT];
				
				glyphYs = new int[COUNT_FONT][]; 
				glyphImages = new Image[COUNT_FONT][]; 
				glyphOffsets = new int[COUNT_FONT][][];
				glyphChars = new String[COUNT_FONT][]; 
				
				// Fills slot 0, which is fontID 101.
				readFontFile("fontOrange",0);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Line height per slot: the file's first byte plus 4.
	 */
	private static int [] fontHeights;
	private static int [] letterSpacing; // расстояние между буквами (уменьшение или увеличение расстояния между буквами)
		
		/**
		 * Fields are read in this order: height byte, page count byte, then per page a length byte
		 * and length-1 width bytes, one UTF string per page, one y byte per page, one int image
		 * size per page, and then the image bytes. Reordering any read shifts every later field.
		 */
		private static void readFontFile(String fileName, int fontID ) {
		
		DataInputStream dis = new DataInputStream( CMIDlet.instance.getClass().getResourceAsStream( fileName ) );
		try
		{
			fontHeights[fontID]=dis.readByte()+4;
			
			byte pagesCount = dis.readByte();
						
			glyphImages[fontID] = new Image[pagesCount];
			glyphOffsets[fontID] = new int[pagesCount][];
			glyphChars[fontID] = new String[pagesCount];
			glyphYs[fontID] = new int[pagesCount];
			
			
			for (int p = 0; p < pagesCount; p++) 
			{
				byte pageLength= dis.readByte();
				glyphOffsets[fontID][p] = new int[pageLength];
				
				// Index 0 is left at 0 so offsets start at the page image's left edge.
				for(int i = 1; i < pageLength; i++) {
					glyphOffsets[fontID][p][i] = dis.readByte();
				}

				// A running sum turns widths into start positions: widths 5, 3, 6 give offsets 0,
				// 5, 8, 14, so glyph 1 spans x 5 to 8.
				for(int i = 1; i < pageLength; i++) {
					glyphOffsets[fontID][p][i]+= glyphOffsets[fontID][p][i - 1];			
					System.out.print(" "+glyphOffsets[fontID][p][i]);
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
			// On failure the slot keeps whatever was read up to that point.
			exception.printStackTrace(); 
		}
		
		System.gc();
	}
	
	/**
	 * Reads exactly len bytes; data of 10 bytes or fewer gives a null image for that page.
	 */
	private static Image readGlyphImage( DataInputStream dis, int len )
	{
		byte [] bytes = new byte [len];
		try
		{
			dis.readFully(bytes);
		}catch (Exception exception){exception.printStackTrace(); }	
		
		if(len>10)
		{
			return Image.createImage( bytes, 0, len );
			 
		}else
		{
			return null;
		}
	}	

	/**
	 * Any id other than 100 must be 101 plus a loaded slot, or the array index fails.
	 */
	public static int getFontHeight(int fontID)
	{
		if(fontID==100) {
			return font.getHeight();
		}else {
			return fontHeights[fontID-101];			
		}
	}
	
	
	  /**
	   * Adds each found glyph's width plus letterSpacing, counts 4 px for each character not in
	   * the font, then takes off the trailing spacing. Example: glyphs of width 5 and 3, spacing
	   * 1, one missing character: 5+1+3+1+4-1 = 13.
	   */
	  public static int stringWidth(String str, int fontID) {
		if(fontID==100) {
			return font.stringWidth(str);
		} else {
			int index=fontID-101;
			int missingChars=0;
		    int width=0;
		    for(int i=0; i<str.length();i++)
		    {
		    	// The lock covers findGlyph and getGlyphOffsets so that pageIndex cannot change
		    	// between the two.
		    	synchronized(lock) {
			    	int glyph;
			        if ((glyph = findGlyph(str.charAt(i), index)) == -1) // символа нет в шрифте
			        { 
			        	missingChars++;
			        }
			        else {
				    	try
				        {		    		
					    	width += getGlyphOffsets(index)[glyph + 1] - getGlyphOffsets(index)[glyph ]
					                        + letterSpacing[index];
				        }
				        catch (Exception exception){ }	
			        }
		        }
		    }
		    
		    return ( (width + missingChars*4) - letterSpacing[index] );
		}	    
	  }	
    
		
	  private static int lastLineCount=0;
	  private static int [] counts = {0,2162464};
	  
	  /**
	   * drawString sets lastLineCount to 1 for every line, so the real count is written after the
	   * loop; lines are one font height apart.
	   */
	  private static int drawLines(Graphics g, String []lines, int x, int y, int anchor, int fontID){
		 for (int i = 0; i < lines.length; i++) {
			    drawString(g, lines[i], x, y + (i * getFontHeight(fontID) ), anchor, fontID);
		 }
		 lastLineCount=lines.length;
		 return 0;
	  }

	  /**
	   * Text that fits is drawn as one line; otherwise each wrapped line is drawn from y downward.
	   * Always returns 0; the line count comes from getLineCount.
	   */
	  public static int drawWrapped(Graphics g, String valStr,  int x, int y, 
			                        int maxWidth,  int anchor, int fontID)  {
		  if(fitsWidth(valStr, maxWidth, fontID)) {
		    drawString(g, valStr, x, y, anchor, fontID);
		    return 0;
		  }
		  String[] lines = wrapAll(valStr, maxWidth, fontID);
		  drawLines(g, lines, x, y, anchor, fontID);	
		  lastLineCount=lines.length;
		  return 0;
	  }
	  
	  private static boolean fitsWidth(String text, int maxWidth, int fontID) {
		    if(stringWidth(text, fontID) <= maxWidth) {
		    	return true;
		    }
		    return false;
	  }
	  
	  /**
	   * Lines drawn by the most recent drawString, drawLines or drawWrapped call.
	   */
	  public static int getLineCount()
	  {
		return lastLineCount;  
	  }
	  
	  private static int splitDivisor = 6;
	 /**
	  * Greedy wrap: words join the current line while its width plus the next word plus 1 stays
	  * within maxWidth. A word wider than maxWidth is cut into pieces of maxWidth/6 characters,
	  * not pixels (20 characters for maxWidth 120), until the rest fits. lines caps the number of
	  * lines produced; -1 means no cap.
	  */
	 private  static String[] wrapText(String text, int maxWidth, int lines, int fontID)
	    {
	        int splitStep = maxWidth / splitDivisor;
	        String[] words = splitWords(text);
	        String buffer;
	        Vector vector = new Vector();
	        int i;

	        buffer = words[0];
	        int bufferWidth = stringWidth(buffer, fontID);
	        int substrBegin = 0;

	        if(words.length == 1 && bufferWidth <= maxWidth)
	        {
	        	 vector.addElement(words[0]);
	        }

	        // Cuts an overlong first word; for single-word text the fitting remainder is added
	        // here because the loop below does not run.
	        while(bufferWidth > maxWidth)
	        {
	            int pieceEnd = Math.min(substrBegin + splitStep, words[0].length());
	            vector.addElement(words[0].substring(substrBegin, pieceEnd));
	            buffer = words[0].substring(pieceEnd);
	            substrBegin += splitStep;

	            bufferWidth = stringWidth(buffer, fontID);
	            if(words.length == 1 && bufferWidth <= maxWidth) { 
	            	vector.addElement(buffer);
	            }
	        }

	        for(i = 1; i < words.length; i++)
	        {
	            if(bufferWidth + stringWidth(words[i], fontID) + 1 > maxWidth)
	            {
	                vector.addElement(buffer);
	                buffer = words[i];
	                bufferWidth = stringWidth(buffer, fontID);
	                substrBegin = 0;
	                while(bufferWidth > maxWidth)
	                {
	                    int pieceEnd = Math.min(substrBegin + splitStep, words[i].length());
	                    vector.addElement(words[i].substring(substrBegin, pieceEnd));
	                    buffer = words[i].substring(pieceEnd);
	                    substrBegin += splitStep;
	                    bufferWidth = stringWidth(buffer, fontID);
	                }
	            } else
	            {
	                buffer = buffer + " " + words[i];
	                bufferWidth = stringWidth(buffer, fontID);
	            }
	            // The line holding the last word is added only here, since no later word would
	            // flush it.
	            if(i == words.length - 1) {
	            	vector.addElement(buffer);
	            }
	            // With a cap, the loop stops once enough lines are collected and the remaining
	            // words are dropped.
	            if(lines != -1 && vector.size() >= lines) {
	                break;
	            }
	        }

	        String[] resultStringArray = new String[vector.size()];
	        vector.copyInto(resultStringArray);
	        return resultStringArray;
	    }

	    private static String[] wrapAll(String text, int maxWidth, int fontID)
	    {
	        return wrapText(text, maxWidth, -1, fontID);
	    }
	 
	 
	 /**
	  * Splits at each single space after trimming, so runs of spaces give empty words and an empty
	  * text gives one empty word.
	  */
	 private static String[] splitWords(String text)
	 {
		 String[] s;
		text = text.trim(); // возвращают копию String, из которой удалены пробелы в начале и конце строки       
	        Vector words = new Vector();
	        
	        int wordBegin = 0;

	        for(int i = 0; i < text.length(); i++)
	        {
	            char chr = text.charAt(i);
	            if(chr == ' ')
	            {
	                words.addElement(text.substring(wordBegin, i));
	                wordBegin = i + 1;
	            }
	        }

	        words.addElement(text.substring(wordBegin, text.length()));
	        
	        s = new String[words.size()];

	        words.copyInto(s);

	        return s;
	 }
	
	/**
	 * On the bitmap path, HCENTER|VCENTER centres the text on (x, y), RIGHT|TOP makes it end at x,
	 * and any other anchor treats (x, y) as the top-left corner.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int anchor, int fontID ) {
				
		if(fontID==100){
			// Graphics.drawString does not accept VCENTER for text, so the centred anchor becomes
			// TOP|HCENTER; system-font text is drawn black and the caller's colour is restored.
			if(anchor==(Graphics.HCENTER | Graphics.VCENTER)){anchor=Graphics.TOP | Graphics.HCENTER;}
			int gColor = g.getColor();
			g.setColor(0x000000);		
			g.drawString(s, x, y, anchor);			
			g.setColor(gColor);
			return;
		}
		
		int index=fontID-101;
		
		lastLineCount=1;
		
		int mFontHeight=fontHeights[index];
		
		// Saved so the clip can be restored after the per-glyph clipping below.
		int clipHeight=g.getClipHeight(), clipWidth=g.getClipWidth(), startX=g.getClipX(), startY=g.getClipY();
				
	    if(anchor==(Graphics.HCENTER | Graphics.VCENTER)) // x = x - stringWidth(str) / 2 y = y - FONT_HEIGHT / 2
	    {
	    	x-=stringWidth(s, fontID)/2;
	    	y-=mFontHeight/2;
	    }
		
	    //По правому краю x = x - stringWidth(str) 
		if(anchor==(Graphics.RIGHT | Graphics.TOP)) {x-=stringWidth(s, fontID);}
		
		for (int i = 0; i < s.length(); i++)
		{
			try
			{
				boolean notFound = false;
				int glyph, left = 0, right = 0;
				
				synchronized(lock) {					
					if ((glyph = findGlyph(s.charAt(i), index)) == -1) {
						notFound = true;
					} else {
						right = getGlyphOffsets(index)[glyph + 1];
						left  = getGlyphOffsets(index)[glyph];
					}
				}				
				
				// A glyph is drawn by clipping to its rectangle and drawing the whole page image
				// shifted left by the glyph's start offset, so only that glyph shows. A space
				// always advances 4 px, even if the font has it; other missing characters are
				// skipped without advancing.
				if ( (s.charAt(i) != ' ') && (!notFound) ) {
					
					g.setClip(x, y + glyphYs[index][pageIndex], (right - left) , mFontHeight);
					g.drawImage(glyphImages[index][pageIndex] ,
							x -left,
							y + glyphYs[index][pageIndex],
						   Graphics.LEFT | Graphics.TOP );
					x+=(right - left) + letterSpacing[index];
				} else {
					if (s.charAt(i) == ' ') {
						x+=4;						
					}
				}
				
				

			}
			
			catch (Exception exception)
			{
				exception.printStackTrace(); 
			}			
		}
		// Restores the clip saved before the glyph loop.
		g.setClip(startX, startY, clipWidth, clipHeight);
	}
	
    private static int[] getGlyphOffsets(int index)
    {
        return glyphOffsets[index][pageIndex];
    }
	
	// ищет символ по страницам шрифта, найденную страницу запоминает в pageIndex
	private static int findGlyph(char ch, int index)
	{
	    // A page string of length 2 is an inclusive range; length 3 is a range plus one extra
	    // character mapped to the page's last glyph; other lengths list characters one by one,
	    // with the glyph number being the position. Example: page "AZ" and 'C' give glyph 2.
	    // Returns -1 if no page matches, leaving pageIndex unchanged.
	    for(int i = 0; i < glyphOffsets[index].length; i++)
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
	                return glyphOffsets[index][i].length - 2;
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
