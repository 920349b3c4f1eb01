/*
 * Models a piece held in canvas.grid[column][row] and animates it each time draw runs. moveDown
 * and moveUp move its grid entry one row at once, and draw then shows it gliding over from the old
 * row across three calls while cycling three sprite frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoardUnit
{
	public int spriteIndex;
	private int column;
	private int row;
	private int drawX;
	private int drawY;
	private int frame;
	public boolean changesColor;
	public boolean moving;
	private int direction;
	private int offset;
	private int slideTicks;
	private boolean sliding;
	private BlockDropCanvas board;

	public BoardUnit(int pieceValue, int x, int y, BlockDropCanvas parent)
	{
		column = x;
		row = y;
		board = parent;
		spriteIndex = pieceValue;
		moving = false;
		frame = 0;
		direction = 0;
		sliding = false;
	}

	/**
	 * Each call moves the glide on by a third of a cell before drawing. Example: cellHeight 30
	 * after moveDown to row 5 draws at row 4 plus 10, then plus 20, then offset reaches 30,
	 * direction resets and it is drawn at row 5.
	 */
	public final void draw(BlockDropCanvas canvas, Graphics g)
	{
		if (direction == 1)
		{
			offset += canvas.cellHeight / 3;
			if (offset >= canvas.cellHeight)
			{
				direction = 0;
				offset = 0;
			}
		} else if (direction == -1)
		{
			offset -= canvas.cellHeight / 3;
			if (offset <= -canvas.cellHeight)
			{
				direction = 0;
				offset = 0;
			}
		}
		// The frame steps every second tick through 0, 1, 2 and goes back to 0 once the cellHeight
		// ticks run out.
		if (sliding)
		{
			slideTicks--;
			if (slideTicks % 2 == 0)
			{
				frame++;
				if (frame > 2)
				{
					frame = 0;
				}
			}
			if (slideTicks == 0)
			{
				frame = 0;
				sliding = false;
			}
		}
		drawX = column * canvas.cellWidth + canvas.cellWidth / 2 + canvas.gridX;
		// (row - direction) starts the drawing from the previous row; gridY adds spacing per row.
		drawY = (row - direction) * canvas.cellHeight + canvas.cellHeight / 2 + offset + canvas.gridY * row + canvas.gridTop;
		switch (frame)
		{
		case 0:
			g.drawImage(canvas.prize1Images[spriteIndex], drawX, drawY, Graphics.VCENTER|Graphics.HCENTER);
			break;
		case 1:
			g.drawImage(canvas.prize2Images[spriteIndex], drawX, drawY, Graphics.VCENTER|Graphics.HCENTER);
			break;
		case 2:
			g.drawImage(canvas.prize3Images[spriteIndex], drawX, drawY, Graphics.VCENTER|Graphics.HCENTER);
			break;
		default:
			break;
		}
	}
	public final void moveDown(BlockDropCanvas canvas)
	{
		// A piece on the bottom row stays put; the grid cells are swapped before row changes
		// because row indexes them.
		if (row < canvas.rows - 1)
		{
			canvas.grid[column][row] = null;
			canvas.grid[column][row + 1] = this;
			canvas.grid[column][row + 1].row++;
			direction = 1;
			offset = 0;
			// Recolouring picks a random sprite and spawns a snowflake at the cell centre.
			if (changesColor == true)
			{
				changeColor();
			}
			startSlide();
		}
	}
	public final void moveUp(BlockDropCanvas canvas)
	{
		if (row > 0)
		{
			canvas.grid[column][row] = null;
			canvas.grid[column][row - 1] = this;
			canvas.grid[column][row - 1].row--;
			direction = -1;
			offset = 0;
			moving = true;
			startSlide();
		}
	}
	public final void stopMoving()
	{
		moving = false;
	}
	/**
	 * Reports the glide animation, not the moving flag set by moveUp.
	 */
	public final boolean isMoving()
	{
		if (direction == 0)
		{
			return false;
		} else
		{
			return true;
		}
	}
	public final void startSlide()
	{
		sliding = true;
		slideTicks = board.cellHeight;
	}
	/**
	 * Starts the downward glide without changing the grid.
	 */
	public final void beginStep()
	{
		direction = 1;
		offset = 0;
		startSlide();
	}
	private void changeColor()
	{
		spriteIndex = board.rng.nextInt(board.colorCount);
		board.spawnSnowflake(column * board.cellWidth + board.gridX + board.cellWidth / 2, row * board.cellHeight + board.cellHeight / 2);
	}
	
	
}
