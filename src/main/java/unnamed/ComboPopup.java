/*
 * Draws score text that starts at the centre of the play area, is thrown upward and falls back
 * under steady acceleration, using font 101.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ComboPopup {

	private int y;
	private int speed;
	private int x;
	private int multiplier;
	private int comboCount;
	private BlockDropCanvas parent;

	public ComboPopup(int mul, BlockDropCanvas parent, int combo)
	{
		x = parent.playWidth / 2;
		y = parent.playHeight / 2;
		this.parent = parent;
		comboCount = combo;
		multiplier = mul;
		speed = -12;
	}

	/**
	 * speed starts at -12 and grows by 1 per call, moving y by speed/2; once y passes 10 px below
	 * the play area it returns false and draws nothing.
	 */
	public final boolean animate(Graphics g)
	{
		
		String s=null;
		if (y < parent.playHeight + 10)
		{
			speed++;
			y += speed / 2;
			
	        
			if(comboCount>0){
				
				s="\u041a\u041e\u041c\u0411\u041e \u0425 "+String.valueOf(comboCount)+
				" : "+String.valueOf(multiplier)+" \u0425 100";
				

			}else {

				s=String.valueOf(multiplier)+" \u0425 100";				
			}
			
			BitmapFont.drawString(g, s, x, y, Graphics.VCENTER|Graphics.HCENTER, 101);
			
			return true;
		} else
		{
			return false;
		}
	}
	
}
