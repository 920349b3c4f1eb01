package unnamed;

import MAIN.CMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BlockDropCanvas extends Canvas implements Runnable{

    //gameplay parameters
    public int            dynamiteRate = 0;  
    public int            bombRate = 0;  
    public int            stoneRate = 0;  
    public int            ironRate = 0;  
    public int            dropInterval = 10;
    public int            colorCount = 4;
    public int            initialRows = 5;
    public int            goalScore = 8000;
    public int            bonusTimeSeconds = 60;  
    public int            doubleTapWindow = 400;  
    public long           score;                                    //current score
    public long           lastFrameTime = 0;  
    public CMIDlet        midlet;  
    
    //finite state machine properties
    public int            gameState = 0;                            //current game state (-1 : level cleared, 0 : playing, 1 : paused, 2 : game over, 3 : level completion, 4 : ended from the pause menu)
    public int            playWidth;                                //width of the visible play area
    public int            playHeight;                               //height of the visible play area
    public Thread         gameThread;                              //primary game loop thread
    public LcgRandom         rng = null;  
    /**
     * dropProgress serves three phases. While playing it is the row-drop timer (+50 per tick).
     * During the level-clear countdown it is the row being checked. On the between-level picture
     * it counts milliseconds, and it is set to -1 once the prompt may be answered.
     */
    public int            dropProgress = 0;                     //row drop timer
    public int            flashColor = 0;                      //timer bar flash color component
    /**
     * Pixels of the drop bar per second of dropInterval, set in loadResources().
     */
    public int            timerBarUnit = 0;
    public boolean        showingBriefing;                      //true when the intro screen is active
    public int            loadProgress = 0;                    //resource loading progress 
    public int            leftIndex = 0;  
    public int            rightIndex = 1;  
    public long           levelStartTime = 0;                  //system time when this level started
    public String         briefingText = "";
    //grid & layout
    public BoardUnit[][]     grid = null;                             //the main playfield grid of BoardUnit objects [column][row]
    public int[][]        markGrid = null;                         //color index grid used by flood fill (0 = empty, otherwise block type + 1)
    public int            cellWidth = 0;  
    public int            cellHeight = 0;  
    public int            columns;                                 //number of columns in the play area
    public int            rows;                                    //number of rows in the play area
    public int            gridX = 0;                              //pixel X of the play area origin
    public int            gridY = 0;  
    public int            gridTop = 0;  
    public int            clearCount = 0;  
    /**
     * Number of cascade passes that cleared a group since the last award.
     */
    public int            comboCount = 0;  
    /**
     * Sum of cleared group sizes during a cascade, multiplied by 100 and comboCount when paid.
     */
    public int            pendingScore = 0;  
    public boolean        needsCheck = false;                    //set true after gravity - triggers match detection
    /**
     * Frames of screen shake left; 0 means none.
     */
    public int            animTimer = 0;  
    public long           nextEventTime = 0;                    //system time of the last random block event  
    public long           eventInterval = 0;                   //milliseconds until the next random block event
    public int            offsetX;  
    public int            offsetY;  
    public int            shakeX = 0;  
    public int            shakeY = 0;  
    public long           shakeStart = 0;                     //system time when screen shake started
    public boolean        newBest = false;                      //true when the player earned the fast-level bonus this level
    public boolean        showingPrompt = false;                 //true when drawing the "press 5" prompt screen
    public int            slotSpacing = 0;                       //pixel gap between rows during the level-clear animation
    public int            barScale = 0;                        //pixel-to-goal-score scale factor for the HUD score bar  
    public Image[]        dedImages = null;                       //player sprites, indexed by the number of held blocks minus one
    public int            playerColumn = 0;                     //current column position of the player (0..columns-1)
    public int            playerFrame = 0;                      //current player sprite frame
    public int            slideOffset = 0;                     //horizontal pixel offset during slide
    public int            slideState = 0;                      //current slide state: -1 = sliding left, 0 = idle, 1 = sliding right  
    public int            heldCount = 0;                       //number of blocks currently held
    public int            heldType = 0;  
    public boolean[]      keysDown = null;                      //index 0 = left key held, index 1 = right key held
    public long           lastMoveTime = 0;                    //system time of the last column move  
    public int            pendingKey = 0;                     //last pressed key code, consumed by the game loop  
    /**
     * Milliseconds between repeated column moves, kept in 150..400 by run(). It also divides the
     * slide step in drawPlayfield().
     */
    public int            repeatDelay = 0;                  //current auto-repeat delay
    public long           lastKeyTime = 0;                    //system time of the last key press
    public int            lastKey = 0;                       //last key code for double-tap detection
    public Image[]        prize1Images = null;                     //main block images : [0..7]=colored, [8]=dynamite, [9]=bomb, [10]=stone
    public Image[]        prize2Images = null;                     //second block image set
    public Image[]        prize3Images = null;                   //third block image set  
    public Image[]        snowImages = null;                    //snow animation frames  
    public Image[]        lineImages = null;  
    public Image          screenImage = null; 
    public Image[]        explosionImages = null;                 //explosion animation frames  
    public Image          rayImage = null;
    /**
     * Snow particle array : active snowflake animations spawned on block removal. Null entries are inactive/free slots.
     */
    public SnowBurst[]    snowflakes = null;
    /**
     * Burst popup array holding active score/combo popup animations
     */
    public ComboPopup[]       bursts = null;
    /**
     * Active explosion array holding fireball animations spawned when dynamite or bomb detonates
     */
    public AnimatedEffect[] explosions = null;
    public Player         blowPlayer = null;  
    public Player         bangPlayer = null;  
    public Player         blockPlayer = null;
    public Image          frameDownImage = null;  
    public Image          frameTopImage = null; 
    
    
    
    /**
     * Order matters. setupScreen() fills playWidth, which initialize() needs for the column count,
     * and the thread must exist before initialize() starts it.
     */
    public BlockDropCanvas(CMIDlet owner)
    {
        midlet = owner;
        gameThread = new Thread(this);
        setupScreen();
        initialize();
    }
    //--------------------------------------------------
    private boolean loadResources()
    {              	  	    
        // midlet.score is the total at the start of this level. Progress toward goalScore is
        // measured as score - midlet.score.
        score = midlet.score;
        gameState = 0; // GAME_PLAYING;
        loadProgress = 10;
        repaint();                                           
        try
        {   
            cellWidth = 17;
            cellHeight = 13;
            // Centres the grid horizontally. Example: playWidth 176 gives columns = 176/17 = 10,
            // so gridX = (176 - 170)/2 = 3.
            gridX = (playWidth - cellWidth * columns) / 2;
            gridY = 0;
            gridTop = 6;
            grid = new BoardUnit[columns][rows];
            
               
            for (int col = 0; col < columns; col++)
                for (int i = 0; i < rows; i++)
                    grid[col][i] = null;
            
            // Pixels of the drop bar per second of dropInterval. Example: playHeight 208 and
            // dropInterval 30 give 6.
            timerBarUnit = playHeight/dropInterval;
            // Pixels per 1000 points, scaled by 1000 to survive integer division. Example:
            // 1000*208/25000 = 8, so 12500 points fill 100 px. configureLevel() must set goalScore
            // before this runs, and it must not be 0.
            barScale = 1000*playHeight/goalScore;
            System.out.println(String.valueOf(barScale));
            keysDown = new boolean[2]; 
            playerColumn = columns / 2;
            dedImages = new Image[3]; 
            dedImages[0] = Image.createImage(midlet.graphicsPath+"/ded/ded_stand.png");
            dedImages[1] = Image.createImage(midlet.graphicsPath+"/ded/ded_stand2.png");
            dedImages[2] = Image.createImage(midlet.graphicsPath+"/ded/ded_stand3.png");         
            loadProgress = 30;
            repaint();                                           
            // Twelve slots per set: 0..7 colors, 8 dynamite, 9 bomb, 10 stone. Only slots the
            // level can produce are loaded; the rest stay null.
            prize1Images = new Image[12];
            prize2Images = new Image[12];
            prize3Images = new Image[12];
            
            // Loads colors 0..colorCount-1, the same range addRow() draws from with
            // nextInt(colorCount).
            for (int i = 0; i < colorCount; i++)
            {  
                switch (i)
                {
                    case 0:
                    	prize1Images[0] = Image.createImage(midlet.graphicsPath+"/prize/1/red.png");
                        prize2Images[0] = Image.createImage(midlet.graphicsPath+"/prize/2/red.png");
                        prize3Images[0] = Image.createImage(midlet.graphicsPath+"/prize/3/red.png");
                        break;
                    case 1:
                    	prize1Images[1] = Image.createImage(midlet.graphicsPath+"/prize/1/green.png");
                        prize2Images[1] = Image.createImage(midlet.graphicsPath+"/prize/2/green.png");
                        prize3Images[1] = Image.createImage(midlet.graphicsPath+"/prize/3/green.png");
                        break;
                    case 2:
                    	prize1Images[2] = Image.createImage(midlet.graphicsPath+"/prize/1/blue.png");
                        prize2Images[2] = Image.createImage(midlet.graphicsPath+"/prize/2/blue.png");
                        prize3Images[2] = Image.createImage(midlet.graphicsPath+"/prize/3/blue.png");
                        break;
                    case 3:
                        prize1Images[3] = Image.createImage(midlet.graphicsPath+"/prize/1/yellow.png");
                        prize2Images[3] = Image.createImage(midlet.graphicsPath+"/prize/2/yellow.png");
                        prize3Images[3] = Image.createImage(midlet.graphicsPath+"/prize/3/yellow.png");
                        break;
                    case 4:
                    	prize1Images[4] = Image.createImage(midlet.graphicsPath+"/prize/1/aquatic.png");
                        prize2Images[4] = Image.createImage(midlet.graphicsPath+"/prize/2/aquatic.png");
                        prize3Images[4] = Image.createImage(midlet.graphicsPath+"/prize/3/aquatic.png");
                        break;
                    case 5:
                        prize1Images[5] = Image.createImage(midlet.graphicsPath+"/prize/1/orange.png");
                        prize2Images[5] = Image.createImage(midlet.graphicsPath+"/prize/2/orange.png");
                        prize3Images[5] = Image.createImage(midlet.graphicsPath+"/prize/3/orange.png");
                        break;
                    case 6:
                        prize1Images[6] = Image.createImage(midlet.graphicsPath+"/prize/1/purple.png");
                        prize2Images[6] = Image.createImage(midlet.graphicsPath+"/prize/2/purple.png");
                        prize3Images[6] = Image.createImage(midlet.graphicsPath+"/prize/3/purple.png");
                        break;
                    case 7:
                        prize1Images[7] = Image.createImage(midlet.graphicsPath+"/prize/1/black.png");
                        prize2Images[7] = Image.createImage(midlet.graphicsPath+"/prize/2/black.png");
                        prize3Images[7] = Image.createImage(midlet.graphicsPath+"/prize/3/black.png");
                        break;
                }  
            }
            
            loadProgress = 50;
            repaint();  
            
            if (dynamiteRate != 0)
            {
                prize1Images[8] = Image.createImage(midlet.graphicsPath+"/prize/1/dynamite.png");
                prize2Images[8] = Image.createImage(midlet.graphicsPath+"/prize/2/dynamite.png");
                prize3Images[8] = Image.createImage(midlet.graphicsPath+"/prize/3/dynamite.png");
            }
                  
            if (bombRate != 0)
            {
                prize1Images[9] = Image.createImage(midlet.graphicsPath+"/prize/1/bomb.png");
                prize2Images[9] = Image.createImage(midlet.graphicsPath+"/prize/2/bomb.png");
                prize3Images[9] = Image.createImage(midlet.graphicsPath+"/prize/3/bomb.png");
            }
                  
            if (stoneRate != 0)
            {
                prize1Images[10] = Image.createImage(midlet.graphicsPath+"/prize/1/stone.png");
                prize2Images[10] = Image.createImage(midlet.graphicsPath+"/prize/2/stone.png");
                prize3Images[10] = Image.createImage(midlet.graphicsPath+"/prize/3/stone.png");
            }
          
            loadProgress = 60;
            repaint();           
            
            // The explosion pool exists only when a level can produce dynamite or a bomb.
            // Otherwise explosions stays null, and the code that walks it sits inside try blocks.
            if (dynamiteRate != 0 || bombRate != 0)
            {  
                explosions = new AnimatedEffect[5];
                explosionImages = new Image[4];
            
                for (int i = 0; i < 4; i++) 
                    explosionImages[i] = Image.createImage(midlet.graphicsPath+"/explo/explo"+String.valueOf(i+1)+".png"); 
            
                for (int i = 0; i < 5; i++) 
                    explosions[i] = null;
            }
           
            // Fixed pools of 20 snow bursts, 5 popups and 5 explosions. A null slot is free, and a
            // spawn with no free slot is dropped.
            snowflakes = new SnowBurst[20];
            snowImages = new Image[3];
            snowImages[0] = Image.createImage(midlet.graphicsPath+"/snow/1.png");
            snowImages[1] = Image.createImage(midlet.graphicsPath+"/snow/2.png");
            snowImages[2] = Image.createImage(midlet.graphicsPath+"/snow/3.png");
            
            for (int i = 0; i < 20; i++) 
                snowflakes[i] = null;
      
            bursts = new ComboPopup[5];
            
            for (int i = 0; i < 5; i++) 
                bursts[i] = null;
          
            loadProgress = 70;
            repaint();           
            frameDownImage = Image.createImage(midlet.graphicsPath+"/frame/down.png");
            frameTopImage = Image.createImage(midlet.graphicsPath+"/frame/top.png");
            lineImages = new Image[3];
            lineImages[0] = Image.createImage(midlet.graphicsPath+"/line/left.png");
            lineImages[1] = Image.createImage(midlet.graphicsPath+"/line/mid.png");
            lineImages[2] = Image.createImage(midlet.graphicsPath+"/line/right.png");
            rayImage = Image.createImage(midlet.graphicsPath+"/ray.png");
            loadProgress = 80;
            repaint();                                           
            // Players are created only when sound is on. Elsewhere a non-null blowPlayer is taken
            // as the sign that all three exist.
            if (midlet.soundEnabled) loadMusic();
            loadProgress = 100;
            repaint();                                       
            return true;
        }
        catch (IOException e)
        {
            System.out.println("Error : loading images or initialization");		
            e.printStackTrace();		
            return false;		
        }	
    }   
    /**
     * configureLevel()
     * -----------------------------
     * Derives all difficulty parameters from the current stage index. 
     * As levelIndex increases, more rows start on the field, colors increase,
     * the drop interval decreases and special blocks appear.
     */
    private void configureLevel()
    {
        // Levels are 1-based here. Level 1 gets 4 colors, a 30 s drop interval and 7 starting rows
        // (23/3 + 0). Level 12 gets 6 colors, 27 s and 9 rows.
        long level = midlet.levelIndex+1;
        // Integer halves of the level, clamped to 4..8. Levels 1..9 give 4 colors, level 10 gives
        // 5, and level 16 on gives 8, the number of color images loadResources() knows.
        colorCount = (int)level/2;
          
        //number of colors
        if (colorCount < 4) colorCount = 4;
        if (colorCount > 8) colorCount = 8;
        //rates of special figures
        if (level % 2 == 0)
          dynamiteRate = rng.nextInt(2)+2;
        // Each rate is a one-in-N chance per new row (see addRow). Even levels roll dynamite 2..3
        // and stone 3..5, and multiples of 3 roll bomb 3..4. A rate left at 0 disables that block
        // and its images.
        if (level % 3 == 0)
          bombRate = rng.nextInt(2)+3;  
        if (level % 2 == 0)
          stoneRate = rng.nextInt(3)+3;  
        // From level 6 on (level > 4 and even) the iron rate is 1..2.
        if (level > 4)
        {  
            if (level % 2 == 0)
              ironRate = rng.nextInt(2)+1; 
        }
        // score to get
        goalScore = 25000;
        
        //seconds between new rows
        dropInterval = 30-(int)level/4;
        // Drops one second every four levels, floored at 4: level 8 gives 28, and level 104 on
        // gives 4.
        if (dropInterval < 4) dropInterval = 4;
        
        //number of rows at the start
        initialRows = rows/3+(int)level/6;
        // rows/3 is 7 with 23 rows, plus one extra row every six levels. The clamp keeps at least
        // one row free, because a block in row rows-1 ends the game on the next addRow().
        if (initialRows < 3) initialRows = 3;
        if (initialRows > rows - 1) initialRows = rows - 1;
    }
    //--------------------------------------------------
    /**
     * initialize()
     * ----------------------------
     * Sets up the RNG, computes grid dimensions, loads the background image
     * and the briefing, loads the font and starts the game thread.
     */
    private void initialize()
    {
    	// The generator must exist before loadBriefing() and before run() calls configureLevel().
    	rng = new LcgRandom();
    	rng.setSeed(System.currentTimeMillis());
    	//calculating grid's dimensions
    	columns = playWidth/17;
    	rows = 23;    	
        
    	try
    	{
    		// A failure here is swallowed; screenImage may stay null.
    		screenImage = Image.createImage(midlet.graphicsPath+"/logo.png");
    		loadBriefing();
    	}
    	catch (Exception e){}    	  	     
        BitmapFont.loadFonts();        
        // Set before the thread starts, so paint() shows only the intro screen. It returns before
        // touching the grid and images that loadResources() has not built yet.
        showingBriefing = true;	    
        gameThread.start();	
    }     
    //--------------------------------------------------
    private void sleep(long ms)
    {
    	try
        {
            Thread.sleep(ms);
    	}
    	catch (Exception e)
        {
            e.printStackTrace();
    	}
    }  
    //--------------------------------------------------
    private void loadMusic()
    {
        try
        {
            // Creates only missing players, so it can run again after the pause menu without
            // duplicating them. Any failure clears all three, keeping them all-or-none.
            if (blowPlayer == null)
            {
                blowPlayer = Manager.createPlayer(getClass().getResourceAsStream("/midi/blow.mid"), "audio/midi");
                blowPlayer.setLoopCount(1);
            }
            
            if (bangPlayer == null)
            {
                bangPlayer = Manager.createPlayer(getClass().getResourceAsStream("/midi/bang.mid"), "audio/midi");
                bangPlayer.setLoopCount(1); 
            }
            
            if (blockPlayer == null)
            {
                blockPlayer = Manager.createPlayer(getClass().getResourceAsStream("/midi/block.mid"), "audio/midi");
                blockPlayer.setLoopCount(1); 
            }    
        }
        catch (Exception e)
        {
            //all three players or none
            blowPlayer = null;
            bangPlayer = null;
            blockPlayer = null;
        }
    }
    //--------------------------------------------------
    /**
     * setupScreen()
     * --------------------------------------
     * Activates full-screen mode, reads the device dimensions from CMIDlet, 
     * and calculates the pixel offset needed to center the play area (playWidth x playHeight) on the physical screen.
     */
    private void setupScreen()
    {
      // Full-screen mode is set first so getWidth()/getHeight() report the enlarged canvas.
      setFullScreenMode(true);

      playWidth = midlet.screenWidth;
      playHeight = midlet.screenHeight;
    
      int dw = getWidth();
      int dh = getHeight();
    
      // Example: a 240x320 canvas with a 176x208 play area gives offsets 32 and 56. A smaller
      // canvas clamps to 0, and the play area is cut off at the right and bottom.
      offsetX = (dw-midlet.screenWidth)/2;
      offsetY = (dh-midlet.screenHeight)/2;
    
      if (offsetX < 0) offsetX = 0;
      if (offsetY < 0) offsetY = 0;
    }
    //--------------------------------------------------
    /**
     * loadBriefing()
     * ------------------------------
     *  Reads the briefing text from the briefing data file packed into
     *  the midlet JAR. The leading integer is passed to the RNG.
     */
    private void loadBriefing()
    {     
        DataInputStream fis = new DataInputStream(CMIDlet.instance.getClass()
                                                      .getResourceAsStream("/MAIN/briefings"));
       	try
        {
            // The leading int only bounds one draw from rng. The result is discarded, so the call
            // just advances the generator.
            int max = fis.readInt();
            rng.nextInt(max);
            briefingText = fis.readUTF();	  
            fis.close();
    	}
        catch (Exception e)
        {
            e.printStackTrace();
    	}
    }
    //--------------------------------------------------
    /**
     * releaseImages()
     * --------------------------------------
     * Nullifies the grid, image and player references (the players deallocated first) and calls System.gc() to return
     * as much RAM as possible on memory-constrained J2ME devices.
     */
    private void releaseImages()
    {                    
        // Called once the level is over, before the between-level picture loads. Afterwards the
        // grid, pools and most images are null.
        grid         = null;
        dedImages    = null;
        prize1Images = null;
        prize2Images = null;
        prize3Images = null;
        explosions   = null;
        explosionImages = null;
        snowflakes   = null;
        snowImages   = null;
        bursts       = null;
        frameDownImage = null;  
        frameTopImage  = null;
        lineImages  = null;
        
        grid         = null;
        keysDown     = null;
        dedImages    = null;
        prize1Images = null;
        prize2Images = null;
        prize3Images = null;
        explosions   = null;
        explosionImages = null;
        snowflakes   = null;
        snowImages   = null;
        bursts       = null;
        frameDownImage = null;  
        frameTopImage  = null;
        lineImages  = null;
        rayImage    = null;
        
        // blowPlayer stands for all three players, which loadMusic() keeps all-or-none.
        if (blowPlayer != null)
        {
            blowPlayer.deallocate();
            bangPlayer.deallocate();
            blockPlayer.deallocate();
        }
        blowPlayer = null;
        bangPlayer = null;
        blockPlayer= null;
        System.gc();
    }  
    /**
     * shake()
     * --------------------------------------
     * Drives the screen-shake effect. 
     * Each call with shaked=false offsets shakeX/shakeY by a few pixels, alternating direction. 
     * When shaked=true, the offsets are zeroed. 
     * The paint() call applies shakeX/shakeY as a translate offset, giving the jittering camera feel.
     * @param shaked if false, new offsets are set; 
     *               if true, offsets are cleared
     */
    private void shake(boolean shaked)
    {
        // Offsets flip sign on every call with a magnitude of 4..7 px, so successive calls jitter
        // back and forth.
        if (!shaked)
        {
        	int randx = rng.nextInt(4)+4,
        	    randy = rng.nextInt(4)+4;
        	
        	if (shakeX >= 0) 
                shakeX = -randx; 
        	else 
                shakeX = randx;
        	
        	if (shakeY >= 0) 
                shakeY = -randy;
        	else 
                shakeY = randy;
        }
        else
        {
            shakeX = 0;
            shakeY = 0;
        }
        // Stamped in both branches; paint() waits 100 ms after this before asking for the next
        // offset.
        shakeStart = System.currentTimeMillis();
    }
    //--------------------------------------------------
    /**
     * floodFill(int x, int y, boolean del, int colorIndex)
     * -----------------------------------------------------
     * Recursive flood-fill over markGrid. Starting at (x,y) and spreading to 
     * orthogonal neighbors that share the same colorIndex:
     *   - If del=true, removes each visited cell from the visual grid
     *     (getting a snow burst effect).
     *   - If del=false, only increments clearCount for scoring purposes
     *     (phase 1 of two-pass clear).
     * Returns true if clearCount has reached 4.
     */
    private boolean floodFill(int x, int y, boolean del,int colorIndex)
    {
        // Only the counting pass increments clearCount, so after the removal pass it still holds
        // the group size found by the first pass.
        if (del)
            removeBlock(x, y, false);
        else
            clearCount++;    
	    	              
        // Clearing the cell before recursing marks it visited, so each cell is entered once and
        // the recursion ends. The depth is at most the number of cells in the group.
        markGrid[x][y] = 0;
        	    
        if (x - 1 >= 0 && markGrid[x - 1][y] == colorIndex) 
            floodFill(x - 1, y, del,colorIndex);
          
        if (x + 1 < columns && markGrid[x + 1][y] == colorIndex) 
            floodFill(x + 1, y, del,colorIndex);
          
        if (y - 1 >= 0 && markGrid[x][y - 1] ==  colorIndex) 
            floodFill(x, y - 1, del,colorIndex);
          
        if (y + 1 < rows && markGrid[x][y + 1] == colorIndex) 
            floodFill(x, y + 1, del,colorIndex);
        
        // Callers always pass spriteIndex + 1, so empty cells (0) never join a group.
        if (clearCount >= 4) 
            return true;
        else
            return false;
    }
    //--------------------------------------------------
    /**
     * applyGravity()
     * ---------------------------------
     * For each column, whenever an empty cell (null) is found, every block
     * after it in the column is told to fall and removed from its cell.
     * Repeats (outer loop `rows` times) to handle multiple empty cells. 
     * Afterwards sets needsCheck=true so the main loop re-runs match detection.
     */
    private void applyGravity()
    {
        // Wherever a cell is empty, every block beyond it is handed to moveUp and its cell
        // cleared. The sweep repeats rows times to handle several gaps per column, about 110000
        // checks with 23 rows and 10 columns.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                for (int i = 0; i < rows-1; i++)
                {
                    if (grid[c][i] == null)
                        for (int g = i; g < rows-1; g++)
                            if (grid[c][g+1] != null)
                            {
                                grid[c][g+1].moveUp(this);
                                grid[c][g+1] = null;
                            }			
                }
        // Set even when nothing moved, so drawPlayfield() runs match detection once all blocks are
        // still.
        needsCheck = true;
    }  
    //--------------------------------------------------
    /**
     * columnHeight(int column)
     * --------------------------------------
     * Returns the number of consecutive non-null blocks in a given column, counted from row 0. 
     * Used to determine available space for placing held blocks.
     */
    private int columnHeight(int column)
    {
        // Counts from row 0 up to the first empty cell, so anything after a gap is ignored, and a
        // full column returns rows. grabOrDrop() uses the result as the first free row.
        int i;
        
        for (i = 0; i < rows; i++)
            if (grid[column][i] == null) 
              break;
        return i;
    }  
    //--------------------------------------------------
    /**
     * addRow()
     * ---------------------------------------
     * Adds a new row of blocks. 
     * Before adding, checks the last row (rows-1):
     * if any block exists, the game ends (gameState=2). 
     * Otherwise: every block is released and removed from its cell, then one random-color block per column is placed in row 0.
     * 
     * Also handles rare bonus spawns (controlled by stoneRate, bombRate, dynamiteRate, ironRate):
     * each rate acts as a "one in N chance" divisor.
     */
    private synchronized void addRow()
    {   
        //if there are figures on the last floor
        for (int r = 0; r < columns; r++)
            if (grid[r][rows-1] != null) gameState = 2;
    
        // Game over is decided before the shift. A block in row rows-1 sets state 2 and no row is
        // added.
        if (gameState == 0)
        {
            //clear the grid
            for (int c = 0; c < columns; c++)
                for (int r = rows - 1; r >= 0; r--)
                    if (grid[c][r] != null)
                    {
                        // Each block is handed to moveDown and its cell cleared before the new row
                        // goes into row 0.
                        grid[c][r].moveDown(this);
                        grid[c][r] = null;
                    }
        
            //add a new row
            if (colorCount > 8) 
                colorCount = 8;
            
            // Clamped so nextInt stays within the eight loaded color images.
            for (int r = 0; r < columns; r++)
            {
                grid[r][0] = new BoardUnit(rng.nextInt(colorCount), r, 0, this);
                grid[r][0].beginStep();
            }
        
            //rare bonuses
            if (stoneRate > 0 && rng.nextInt(stoneRate) == 0)
            {
                // Specials only replace plain colored blocks (spriteIndex < 8) in the new row.
                // Each retry loop ends only while such a block remains. Stone, bomb and dynamite
                // can take up to three cells, so the iron pick needs at least four columns to
                // finish.
                int c;
                
                do
                    c = rng.nextInt(columns);
                while (grid[c][0].spriteIndex >= 8);
                grid[c][0].spriteIndex = 10;
            }
        
            if (bombRate > 0 && rng.nextInt(bombRate) == 0)
            {
                int rnd;
                do
                    rnd = rng.nextInt(columns);
                while (grid[rnd][0].spriteIndex >= 8);
                grid[rnd][0].spriteIndex = 9;
            }
        
            if (dynamiteRate > 0 && rng.nextInt(dynamiteRate) == 0)
            {
                // Dynamite avoids any column holding a bomb or stone in any row. After 31 failed
                // draws no dynamite is placed for this row.
                boolean onlyBlocks = true;
                int tries = 0;
                int rem;
                
                do
                {
                    onlyBlocks = true;
                    rem = rng.nextInt(columns);
                    for (int q = 0; q < rows; q++)
                        if (grid[rem][q] != null &&
                            (grid[rem][q].spriteIndex == 9 || grid[rem][q].spriteIndex == 10))
                            onlyBlocks = false;
                    tries++;
                }
                while (onlyBlocks == false && tries <= 30);
        
                if (onlyBlocks)
                    grid[rem][0].spriteIndex = 8;
            }
        
            if (ironRate > 0 && rng.nextInt(ironRate) == 0)
            {
                int rnd;
                do
                    rnd = rng.nextInt(columns);
                while (grid[rnd][0].spriteIndex >= 8);
                // Iron leaves spriteIndex alone and sets changesColor on a plain block of the new
                // row.
                grid[rnd][0].changesColor = true;
            }
        }
    }
    //--------------------------------------------------
    //Spawn X Y
    //====================================================
    public final void spawnSnowflake(int sx, int sy)
    {
        // Takes the first free of the 20 slots. The catch also covers a null pool after
        // releaseImages().
        for (int i = 0; i < 20; i++)
        {
            try
            {
                if (snowflakes[i] != null) 
                    continue;
                snowflakes[i] = new SnowBurst(sx, sy, this);
                break;
            }
            catch (Exception e){}
        }
    }  
    //--------------------------------------------------
    /**
     * Plays the bang sound (combo) or the blow sound if sound is on
     * and spawns a ComboPopup in the first free popup slot.
     */
    private void spawnBurst(int count, int combo)
    {
        // Sound plays only once a free popup slot is found. A combo (combo > 0) plays the bang, a
        // single clear plays the blow.
        for (int i = 0; i < 5; i++)
        {
            try
            {
                if (bursts[i] != null)
                    continue;              
                if (midlet.soundEnabled && blowPlayer != null)
                {
                    if (combo > 0)
                    {
                        bangPlayer.start();
                    }
                    else
                    {
                        blowPlayer.start();
                    }
                }
                bursts[i] = new ComboPopup(count, this, combo);
                break;
            }
            catch (Exception e){}
        }
    }  
    //--------------------------------------------------
    /**
     * Fires the bang sound and spawns an explosion ani-
     * mation slot at the given grid position. Used for dynamite and bomb removal.
     * @param x column index
     * @param y row index
     */
    private void spawnExplosion(int x,int y)
    {
        for (int i = 0; i < 5; i++) //attempt to spawn explosion
        {
            try
            {
                if (midlet.soundEnabled && bangPlayer != null) 
                    bangPlayer.start();
                if (explosions[i] != null) 
                    continue;
                // Same pixel formula as the snow burst in removeBlock(); gridY is 0, so gridY*y
                // adds nothing. Example: cell (2,3) with gridX 3 is drawn at (3 + 34 + 8, 39 + 6 +
                // 6) = (45, 51).
                explosions[i] = new AnimatedEffect(gridX + x * cellWidth + cellWidth/2, 
                                  gridY *y + y * cellHeight + cellHeight / 2 + this.gridTop);
                break;
            }
            catch (Exception e){}
        }
    }
    //--------------------------------------------------
    /**
     * removeBlock(int x, int y, boolean bang)
     * ----------------------------------------------
     * Removes a block from the grid and spawns a visual effect at its position:
     *   - If bang=true : spawns an explosion (used for dynamite/bomb blocks).
     *   - If bang=false: spawns a snow burst (used for normal matched blocks).
     * The effect position is computed from gridX/gridY plus the grid coordinates.
     */
    private void removeBlock(int x, int y, boolean bang)
    { 
        grid[x][y] = null;           
        if (bang)
            spawnExplosion(x, y);
        else
        {
            // Keep this formula in step with spawnExplosion() so both effects appear over the same
            // cell.
            spawnSnowflake(gridX + x * cellWidth + cellWidth / 2, gridY * y + y * cellHeight + cellHeight / 2 + gridTop);
        }
    }  
    //--------------------------------------------------
    /**
     * Two-pass flood fill to clear connected same-color groups:
     *   Pass 1 (del=false): counts group size starting from the moving block.
     *   If the group has at least 4 blocks, pass 2 (del=true) removes it.
     * Each pass copies the live grid into markGrid first.
     *   Returns the size of the cleared group, or 0 if none was cleared.
     */
    private int clearMatches()
    {
        for (int x = 0; x < columns; x++)
            for (int y = 0; y < rows; y++)
            {
                // Only blocks still flagged moving start a search. stopMoving() is called first so
                // the same block is not tried again on the next call.
                if (grid[x][y] != null && grid[x][y].moving)
                {
                    grid[x][y].stopMoving();
                    clearCount = 0;
                    copyGridToMarks();
                    boolean res = floodFill(x, y, false, grid[x][y].spriteIndex + 1);
                    markGrid = null;
                    if (res)
                    {
                        copyGridToMarks();
                        // The color argument is read before floodFill runs, while grid[x][y] still
                        // holds its block; the removal pass clears that cell first.
                        floodFill(x, y, true, grid[x][y].spriteIndex + 1);
                        markGrid = null;
                        // Returns after the first cleared group. drawPlayfield() calls again on
                        // later frames, so a cascade is resolved one group per call.
                        return clearCount;
                    }
                }
            }
    	return 0;
    }  
    //--------------------------------------------------
    private synchronized void triggerRandomBlock()
    {
    	int rx,ry;
    	boolean empty = true;
    	
    	//an empty field has no block to slide
    	for (int c = 0; c < columns; c++)
    	    for (int r = 0; r < rows; r++)
    	        if (grid[c][r] != null) empty = false;
    	// The empty check guarantees that the random search below finds a block and ends.
    	if (empty) return;
    	
    	do
    	{
            rx = rng.nextInt(columns);
            ry = rng.nextInt(rows);
    	}
        while (grid[rx][ry] == null);
    
    	grid[rx][ry].startSlide();
    }    
    //--------------------------------------------------
    /**
     * copyGridToMarks()
     * -----------------------------------
     * Snapshots the current grid into markGrid as integer color indices
     * (sprite index + 1, so 0=empty). This scratch copy is safe to mutate during flood fill without affecting the live grid.
     */
    private void copyGridToMarks()
    {   
        // A fresh array on each call; callers set markGrid back to null when done.
        markGrid = new int[columns][rows];
        
        for (int x = 0; x < columns; x++)
            for (int y = 0; y < rows; y++)
            {
                markGrid[x][y] = 0;
                if (grid[x][y] != null)
                    markGrid[x][y] = grid[x][y].spriteIndex + 1;
            }    
    }  
    //--------------------------------------------------
    /**
     * Handles a single FIRE action:
     *   If not holding: takes the last block of the character's column
     *   and up to two more same-color blocks directly before it (up to 3 held). 
     *   If holding: drops the held blocks into the first empty rows of the character's column. 
     *   Checks for a match after dropping and scores if 4+ connected same-color blocks are formed. 
     * Afterwards gravity is applied.
     * Special items:
     *   Dynamite block: clears the drop point, the cells before it and its neighbors.
     *   Bomb block    : when blocks are dropped onto it, it clears itself, its neighbors and the cells before it.
     *   Bomb/stone    : cannot be picked up.
     */
    private synchronized void grabOrDrop()
    {
        //the height of the column, where the dude is
        int top = columnHeight(playerColumn);
              
        //if there was not any item, the column of the dude will be checked
        if (heldCount == 0)
        {
            // Columns are measured by columnHeight() as filled from row 0 without gaps. So top-1
            // is the outermost block, and top-2 and top-3 are non-null whenever their index is >=
            // 0.
            if (top-1 >= 0 && grid[playerColumn][top-1] != null)
            {
                //if the item is not a bomb or a stone it will be taken
                if (grid[playerColumn][top-1].spriteIndex != 9 && grid[playerColumn][top-1].spriteIndex != 10)
                {
                    // Bomb (9) and stone (10) cannot be picked up. Dynamite is taken alone. A
                    // color takes up to two more matching blocks directly behind it, for at most
                    // 3.
                    heldType = grid[playerColumn][top-1].spriteIndex;
                    grid[playerColumn][top-1] = null;
                    heldCount = 1; //the dude takes one
                    //the next item is checked for the same type
                    if (top-2 >= 0 && heldType != 8) 
                    {
                        if (grid[playerColumn][top-2].spriteIndex == heldType)
                        {
                            heldCount++; //the dude takes both
                            grid[playerColumn][top-2] = null;
                            //checked once more, and a third similar item
                            //is taken together with the first two
                            if (top-3 >= 0)
                            {
                                if (grid[playerColumn][top-3].spriteIndex == heldType)
                                {
                                    heldCount++; //the dude take all three
                                    grid[playerColumn][top-3] = null;
                                }
                            }
                        }
                    }  
                    // playerFrame 0..2 selects the dedImages sprite for 1..3 held blocks.
                    playerFrame = heldCount-1;
                }
            }
        }
        else if (top + heldCount <= rows) //the dude is holding items that fit into his column
        {
            //if the dude is holding the dynamite, he drops it at the end of the column
            //and the blocks around the drop point are released from the grid
            if (heldType == 8)
            {
                // The explosion centres on the free cell top. It removes top and top-1 to top-3 in
                // this column, plus the neighbours in row top when top > 0. Each removal spawns an
                // explosion.
                removeBlock(playerColumn, top, true);
                if (top-1 >= 0)  
                {
                    removeBlock(playerColumn, top-1, true);
                    if (playerColumn-1 >= 0) 
                    	removeBlock(playerColumn-1, top, true);
                    if (playerColumn+1 < columns) 
                    	removeBlock(playerColumn+1, top, true);
                } 
                if (top-2 >= 0)  
                    removeBlock(playerColumn, top-2, true);
                if (top-3 >= 0)  
                    removeBlock(playerColumn, top-3, true);
                // animTimer counts paint() frames of screen shake.
                animTimer = 12;
            } 
            else //the dude is holding some items (one, two, or three)
            {
                //if there is a bomb item at the end of the column
                //all items around the bomb item are released from the grid
                if (top-1 >= 0)
                {
                    // Dropping onto a bomb destroys it, the neighbours in its row and up to three
                    // blocks behind it. The held blocks are used up, so heldCount 0 skips placing
                    // and matching below.
                    if (grid[playerColumn][top-1].spriteIndex == 9) //if there is a bomb item
                    {
                        removeBlock(playerColumn, top-1, true);
                        //the rest of items are removed from the grid
                        if (playerColumn-1 >= 0) 
                            removeBlock(playerColumn-1, top-1, true);
                        if (playerColumn+1 < columns) 
                            removeBlock(playerColumn+1, top-1, true);
                        if (top-2 >= 0)  
                            removeBlock(playerColumn, top-2, true);
                        if (top-3 >= 0)  
                            removeBlock(playerColumn, top-3, true);
                        if (top-4 >= 0)  
                            removeBlock(playerColumn, top-4, true);
                        heldCount = 0;
                        playerFrame = 0;
                        animTimer = 12;
                    }
                }
                // The drop branch only runs when top + heldCount <= rows, which keeps top+i inside
                // the column.
                for (int i = 0; i < heldCount; i++)
                {
                //drops held items to the column where the dude is
                    grid[playerColumn][top+i] = new BoardUnit(heldType, playerColumn, top + i, this);
                }
              
                clearCount = 0;
                // Matching starts at the first dropped block. The heldCount guard skips it after a
                // bomb consumed the held blocks.
                copyGridToMarks();
            //  del=false means phase 1 (counting), heldType+1 is the color to clear
                if (heldCount > 0 && floodFill(playerColumn, top, false,heldType + 1))
                {
                    copyGridToMarks();
                    //del=true means phase 2 (removal)
                    floodFill(playerColumn, top, true, heldType + 1);
                    if (clearCount > 3)
                    {
                    	// These points are paid at once, 100 per block: 5 blocks give 500. Groups
                    	// formed later by gravity are scored in drawPlayfield().
                    	score += clearCount*100;
                        spawnBurst(clearCount,0);//so many sprinkles
                    }
                }
                markGrid = null;
            }
            heldCount = 0;
            playerFrame = 0;
        }
        //all items on the field must fall after the action
        applyGravity();
    }
    //--------------------------------------------------
    /**
     * shouldAddRow()
     * ------------------------------------
     * Decides whether the player has cleared enough bricks to trigger a new row drop.
     * Counts two signals:
     *   emptyLow: number of columns empty at row 3.
     *   append: true if all columns are empty at row 4.
     * A new row is added when at least half the columns are empty at row 3 and all columns are empty at row 4.
     * @return true if a new row should be dropped.
     */
    private boolean shouldAddRow()
    {
        boolean append = true;
        int emptyLow = 0;
    
        for (int i = 0; i < columns; i++)
            if (grid[i][3] == null) 
                emptyLow++;
    
        for (int i = 0; i < columns; i++)
            if (grid[i][4] != null) 
                append = false;
    
        // Needs rows >= 5. With 10 columns, at least 5 must be empty at row 3 and every column
        // empty at row 4. Odd counts round down, so 11 columns also need 5.
        if (emptyLow >= columns / 2 && append == true) 
            return true;
        else 
            return false;
    }  
    //--------------------------------------------------
    //------------------------------------------------
    public final void paint(Graphics realGraphics)
    {
        //clear background
        if (gameState != -1)    
        {    
            // In state -1 the background is neither cleared nor redrawn, so each countdown line
            // stays on screen while the next is drawn.
            realGraphics.setColor(0,0,0);
            realGraphics.fillRect(0,0,getWidth(),getHeight());
        }
        //game display
        realGraphics.translate(offsetX+shakeX,offsetY+shakeY);
        realGraphics.setClip(0,0,playWidth,playHeight);
        //play image on the background
        if (gameState !=-1)
            realGraphics.drawImage(screenImage,playWidth/2,playHeight/2,Graphics.VCENTER | Graphics.HCENTER); 
        //draw intro screen
        if (showingBriefing)
        {           
            realGraphics.setColor(0x000000);
            realGraphics.fillRect(0,0,getWidth(),getHeight());
            realGraphics.setColor(200,200,255);             
            realGraphics.drawImage(screenImage,playWidth/2,playHeight/2,Graphics.VCENTER | Graphics.HCENTER);
            try
            {           
                BitmapFont.drawString(realGraphics,"УРОВЕНЬ #"+(String.valueOf(midlet.levelIndex+1)),
                        playWidth/2,10,Graphics.VCENTER | Graphics.HCENTER,
                        101);
                BitmapFont.drawWrapped(realGraphics,briefingText,10,30,playWidth-30,Graphics.TOP | Graphics.LEFT,101);    
            }
            catch (Exception e)
            {
                System.out.println("Error : can't draw briefing");
            }
            realGraphics.setColor(150,150,200);
            // The bar width is proportional: 50% of 176 px is 88 px.
            realGraphics.fillRect(0,playHeight-30,playWidth*loadProgress/100,20);
            realGraphics.setColor(0,0,0);  
            realGraphics.drawRect(0,playHeight-30,playWidth*loadProgress/100-1,19);
            if (loadProgress == 100)
            {
            BitmapFont.drawString(realGraphics,"5 ЧТОБЫ НАЧАТЬ",playWidth/2,playHeight-18,
                        Graphics.VCENTER | Graphics.HCENTER,
                        101);
            }
            return;
        }
        //if this is the end of the game, result is printed
        if (gameState == 2)
        {
              BitmapFont.drawString(realGraphics,"ПОПРОБУЙТЕ ЕЩЁ РАЗ",playWidth/2,playHeight/2,
                        Graphics.VCENTER | Graphics.HCENTER,
                        101);
            return;
        }
        //Is this a prompt between levels?
        if (showingPrompt)
        {  
            // run() sets -1 about 5 s into the picture; only then is the prompt shown and a key
            // accepted.
            if (dropProgress == -1)
            {              
                BitmapFont.drawString(realGraphics,"НАЖМИТЕ 5",playWidth/2,playHeight-18,
                        Graphics.VCENTER | Graphics.HCENTER,
                        101);
            }
            return;
        }
        if (newBest && gameState == 3)
        {
            newBest = false;
            return;
        }            
        drawFloor(realGraphics);
        
        //level cleared: the empty rows are counted down one per frame
        if (gameState == -1)
        { 
            // One row per paint() call, starting from rows-1. Each fully empty row earns 500 and a
            // line. The first row holding a block, or reaching row 0, ends the countdown with
            // state 3. Example: blocks in rows 0..7 of 23 give 15 rows, 7500 points.
            boolean complete = true;      	
            //there shouldn't be any items on the floor to end the dropping procedure
            for (int i = 0; i < columns; i++)
                if (grid[i][dropProgress] != null) 
                    complete = false;
            if (complete)
            {
                //checks if the end of the drop has reached
                if (dropProgress != 0)
                {
                    //lowers the dropProgress
                    int y = (dropProgress+1)*cellHeight+(dropProgress+1)*slotSpacing;
                    dropProgress--;
                    //draws the border line under all items
                    for (int x =7+lineImages[0].getWidth(); x < playWidth-7-lineImages[0].getWidth(); 
                        x+=lineImages[1].getWidth())
                         realGraphics.drawImage(lineImages[1], x, y,Graphics.LEFT | Graphics.TOP);
                    //draw ends of the line
                    realGraphics.drawImage(lineImages[0], 7, y, Graphics.LEFT | Graphics.TOP);
                    realGraphics.drawImage(lineImages[2], playWidth-7, y, Graphics.RIGHT | Graphics.TOP);
                    //message about row break
                    BitmapFont.drawString(realGraphics,"+ 500",playWidth/2,y+8,Graphics.VCENTER | Graphics.HCENTER,
                      101);
                    // The bonus is added inside paint(), so its pace follows the repaint calls in
                    // run().
                    score += 500;
                    //here is the sound
                    try
                    {
                        if (midlet.soundEnabled)
                            blockPlayer.start();                            
                    }
                    catch (Exception e){e.printStackTrace();}
                    return;
                }
                else
                {
                    gameState = 3;
                    return;
                }
            }
            else
            {
                gameState = 3;
                return;
            }
        }
        
        //screen shake
        if (animTimer > 0)
        {
            //a new shake offset every 0.1 second
            if (System.currentTimeMillis()-shakeStart > 100) shake(false);
            animTimer--;                                                    //one frame is past
            if (animTimer == 0) shake(true);                                //offsets are reset when the shaking time is over
        }
        drawPlayfield(realGraphics);                                      //draws the playfield
        drawFrame(realGraphics);                                              //draws the frame and the score
    }  
    /**
     * drawPlayField(Graphics)
     * ---------------------------------------
     * Renders one gameplay frame:
     *   1. Interpolates the player sprite's horizontal slide offset toward the next grid column.
     *   2. Draws vertical "ray" lines over the player's column while idle.
     *   3. Renders every BoardUnit (settled and moving).
     *   4. When all movement ends after a drop, calls clearMatches():
     *      - If clearMatches returns > 0 (a group was found and removed): increments comboCount for the next cascade pass.
     *      - If no more matches: stops all blocks, spawns the final score burst, awards combo x 100 points, and resets combo state.
     *   5. Renders snowflakes, burst popups and explosions.
     *   6. If all flakes are cleared AND the score meets goalScore, sets gameState=-1.
     *   7. Draws the floor, the player sprite, held block icons, and the timer/score progress bars.
     * Holds the same lock as addRow(), grabOrDrop() and triggerRandomBlock() on the game thread.
     */
    private synchronized void drawPlayfield(Graphics realGraphics)
    {        
    //something is happening to the dude currently
        switch (slideState)
        {
            // playerColumn was already decremented in run(), so the offset starts at cellWidth and
            // shrinks to 0, carrying the sprite from the old column to the new one.
            case -1: //dude is sliding to the left
            {
                    // The step per frame is cellWidth/(repeatDelay/100). With repeatDelay kept in
                    // 150..400 the divisor is 1..4: 17/4 = 4 px at 400, 17/2 = 8 px at 200. A
                    // repeatDelay under 100 would make the divisor 0 and throw.
                    if (slideOffset >= cellWidth / (repeatDelay / 100 ))
                        {
                                slideOffset -= cellWidth / (repeatDelay / 100);
                        }
                        else
                        {
                                slideOffset = 0;
                                slideState = 0;
                        } 
                     break;
                }
                case 0: //the dude stands still
                {
                    
                 // The ray is drawn only while the player stands still, tiled down the full
                 // height.
                 for (int i = 0; i < playHeight; i+=rayImage.getHeight())
                    realGraphics.drawImage(rayImage, 
                                           gridX+playerColumn*cellWidth+cellWidth/2, 
                                           i, 
                                           Graphics.TOP | Graphics.HCENTER);
                    break;      	
                }
                // Here playerColumn still holds the old column. The offset grows from 0 and the
                // column is incremented only when the slide ends, so both directions draw the same
                // positions.
                case 1: //dude is sliding to the right
                {
                    if (slideOffset <= (cellWidth-cellWidth / (repeatDelay / 100)))
                        {
                            slideOffset += cellWidth / (repeatDelay / 100);
                        }
                        else
                        {
                            slideOffset = 0;
                            playerColumn++;
                            slideState = 0;
                        }
                        break;
                }
            }
        boolean allStill = true; 
        //drawing all figures
    	for (int x = 0; x < columns; x++)
            for (int y = 0; y < rows; y++)
                if (grid[x][y] != null)
                {    
                    grid[x][y].draw(this,realGraphics);
                    if (grid[x][y].isMoving()) allStill = false; 
                }
        
        int scoreBonus = 0;
        
         if (allStill) //if all items have stoped moving in the playfied
         {
            // One group is cleared per frame. Each success adds the group size to pendingScore and
            // reruns gravity, which sets needsCheck again for the next pass once blocks settle.
            if (needsCheck) //if any match of figures is right now
            {
                 //check for groups of four or more equal items
                 if ((scoreBonus = clearMatches()) > 0)
                 {
                     pendingScore += scoreBonus;//different matches are summed
                     applyGravity();
                     comboCount++;
                 }
                 else //if there are no more to match
                 {
                    for (int x = 0; x < columns; x++)
                    for (int y = 0; y < rows; y++)
                        if (grid[x][y] != null)
                            grid[x][y].stopMoving();
                    // Combo award is pendingScore (sum of group sizes) x 100 x comboCount.
                    // Example: groups of 4 and 5 in two passes give 9*100*2 = 1800.
                    if (comboCount > 0)
                    {
                        //matches are removed
                        spawnBurst(pendingScore,comboCount);//firecrackers
                        needsCheck = false;
                        pendingScore*=100;
                        score += pendingScore*comboCount;
                        comboCount = 0;
                        pendingScore = 0;
                    }
                 }
            }
         }
         boolean allSnowflakesDestroyed = true;  
         //drawing snowflakes
         try
         {
             for (int i = 0; i < 20; i++)
             {
                 if (snowflakes[i] != null)
                 {
                     // A slot counts as active for this frame even when its render ends it. The
                     // level can only clear on a frame with no snow left.
                     if (!snowflakes[i].render(this,realGraphics)) 
                         snowflakes[i] = null;
                     allSnowflakesDestroyed = false;
                 }
             }
             for (int i = 0; i < 5; i++)
             {
                 if (bursts[i] != null)
                     if (!bursts[i].animate(realGraphics)) 
                         bursts[i] = null;
             }       
             for (int i = 0; i < 5; i++)
             {
                 if (explosions[i] != null)
                     if (!explosions[i].draw(this,realGraphics)) 
                        explosions[i] = null;
             }
         }
         catch (Exception e){}
         //if all flakes are destroyed and the goal is reached, the level is cleared
         if (allSnowflakesDestroyed && score-midlet.score >= goalScore)
         {
             //the count down starts from the bottom row before paint() can see the state
             dropProgress = rows - 1;                
             // Spreads the rows over the screen height for the countdown. Example: playHeight 400
             // gives (400 - 299 - 6)/23 = 4 px. A screen shorter than all rows gives 0 or a
             // negative spacing.
             slotSpacing = (playHeight-(dropProgress+1)*cellHeight-gridTop) / (dropProgress + 1); 
             gameState = -1;
         }
         //floor, dude and the held blocks
          drawFloor(realGraphics);
          realGraphics.drawImage(dedImages[playerFrame],
                                 gridX+playerColumn*cellWidth+slideOffset+cellWidth/2,
                                 -2+playHeight-dedImages[playerFrame].getHeight()/2,
                                 Graphics.VCENTER |Graphics.HCENTER);
          if (heldCount > 0)
          {
              //drawing all held blocks
              for (int i = 0; i < heldCount; i++)
              { 
                  // Held blocks stack upward from the player's head, one cellHeight apart, shifted
                  // by 2 px per held block.
                  int size = dedImages[playerFrame].getHeight()/2+prize1Images[heldType].getHeight()/2+
                              i*cellHeight-heldCount*2;            
                  realGraphics.drawImage(prize1Images[heldType],
                                         gridX+playerColumn*cellWidth+slideOffset+cellWidth/2,
                                         playHeight-size,
                                         Graphics.VCENTER | Graphics.HCENTER);
              }         
          }
          // Pulses the drop bar between yellow and red, 26 frames per cycle.
          flashColor-=10;
          if (flashColor < 0) flashColor = 255; 
          //drawing drop's progress bar on the left
          realGraphics.setColor(255,flashColor,0);
          // The top edge rises with dropProgress. Example: playHeight 208 and dropInterval 30 give
          // timerBarUnit 6, so at the full 30000 the top is at 208 - 180 = 28.
          realGraphics.fillRect(0,playHeight-(timerBarUnit)*dropProgress/1000,3,(timerBarUnit)*dropProgress);
          //drawing game's progress bar on the right
          realGraphics.setColor(50,0,200);
          // Example: barScale 8 and 12500 points this level give 100 px.
          realGraphics.fillRect(playWidth-3,playHeight-barScale*(int)(score-midlet.score)/1000,3,(barScale)*(int)(score-midlet.score)/1000);
    }
    
    //--------------------------------------------------
    /**
     * drawFrame(Graphics)
     * -------------------------------
     * Draws the decorative frame around the play area:
     *   - Top border: tiles frameTopImage along the full width.
     *   - Bottom border: tiles frameDownImage on every second tile position.
     * During the playing state, also renders the current score counter using NumberRenderer.
     */
    private void drawFrame(Graphics realGraphics)
    {        
         //top border
         for (int x = 0; x < playWidth; x+=(frameTopImage.getWidth()))
                 realGraphics.drawImage(frameTopImage,x,0,Graphics.LEFT | Graphics.TOP);
         //bottom border to hold blocks
         for (int x = 0; x < playWidth; x+=(frameDownImage.getWidth()*2))
         {
             // Bottom tiles are anchored at their bottom edge on every second slot; drawFloor()
             // adds tiles starting half a tile in.
             realGraphics.drawImage(frameDownImage, x, playHeight, 
                                    Graphics.LEFT | Graphics.BOTTOM);
         }
         //score counter
         if (gameState == 0 && !showingBriefing) 
             NumberRenderer.drawNumber(realGraphics,5,playHeight-15,String.valueOf(score));
    }
    //--------------------------------------------------
    private void drawFloor(Graphics realGraphics)
    {
        for (int x = frameDownImage.getWidth()/2; x < playWidth; x+=(frameDownImage.getWidth()*2))
        {
            realGraphics.drawImage(frameDownImage, x, playHeight, 
                                       Graphics.LEFT | Graphics.BOTTOM);
            realGraphics.drawImage(frameDownImage, x+frameDownImage.getWidth(), playHeight, 
                                       Graphics.LEFT | Graphics.BOTTOM); 
        }
    }
    //--------------------------------------------------
    public final void keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case LEFT:
            {            	
            	// Double tap: the same key again within doubleTapWindow ms sets repeatDelay to
            	// 200, a faster slide and repeat. Any other key in between replaces lastKey and
            	// cancels it.
            	if (lastKey == keyCode && System.currentTimeMillis()-lastKeyTime < doubleTapWindow)
            		repeatDelay = 200;
                lastKeyTime = System.currentTimeMillis();        		
          	  	keysDown[leftIndex] = true;
                break;
            }
            case RIGHT:
            {
                if (lastKey == keyCode && System.currentTimeMillis()-lastKeyTime < doubleTapWindow)
                     repeatDelay = 200;
                lastKeyTime = System.currentTimeMillis();
                keysDown[rightIndex] = true;
                break;
            }
        }
        // Every key is stored, directions included; run() consumes pendingKey only on ticks with
        // no move.
        pendingKey = keyCode;
        lastKey = keyCode; 
    }
    //--------------------------------------------------
    public final void keyReleased(int keyCode)
    { 
        switch (getGameAction(keyCode))
        {
            case LEFT:
            	keysDown[leftIndex] = false; 
                break;                
            case RIGHT:
            	keysDown[rightIndex] = false;
                break;
        } 
    }
    //--------------------------------------------------
    /**
     * run() — main game/UI loop
     * -----------------------------------
     * Configures the level and loads resources, then waits for FIRE or 5
     * to dismiss the briefing. Then calls addRow() initialRows times.
     * 
     * Inner loop (runs while gameState <= 1):
     *   playing (0) :
     *     - Resets the auto-repeat delay when no direction (or both) is held; a double tap makes it shorter.
     *     - Moves the player column, triggers slide animation, prevents moving held blocks into too tall columns.
     *     - FIRE: calls grabOrDrop(). #: pauses the game.
     *     - Advances dropProgress timer; every dropInterval*1000 ms calls addRow() and resets the timer.
     *     - Periodically triggers a random block slide.
     *     - After each logic tick, calls repaint().
     *   paused (1) : shows the midlet's screen and idles until the state changes.
     *   level cleared (-1) : animates the row countdown, shows the picture between levels
     *     and waits for 5; a fast level gets a 5000 point bonus.
     * Afterwards:
     *    2 (game over) -> show message, start the level again.
     *    3 (level complete) -> increment levelIndex, save score, start the next level.
     */
    public final void run()
    {
            configureLevel();                                            //sets initial values depending on a level
            loadResources();                                             //loading graphics  
            // Keys pressed while resources loaded are discarded; the loop below polls every 150 ms
            // for FIRE or 5.
            pendingKey = 0;                                            //pendingKey is empty
            //the first screen loop (showing the screen before play)
            while (true)
            {
                    //if FIRE or 5 is pressed, break the first screen loop
                    if (pendingKey == 0 || ((getGameAction(pendingKey) != FIRE) && pendingKey != KEY_NUM5)) 
                        sleep(150);
                    else 
                        break;
            }
            showingBriefing = false;
            for (int x = 0; x < initialRows; x++) addRow();               //adding initial rows
            // Direction keys held during the briefing are cleared so the player does not start
            // moving.
            for (int x = 0; x < 2; x++) keysDown[x] = false;
            lastMoveTime = System.currentTimeMillis();
            lastKeyTime = System.currentTimeMillis();
            // The fast-level bonus is timed from here, after the briefing.
            levelStartTime = System.currentTimeMillis();                                            //used for the fast-level bonus
            // nextEventTime and eventInterval start at 0, so the first tick already triggers a
            // random slide.
            lastFrameTime = System.currentTimeMillis();
            pendingKey = 0;
            while (gameState <= 1)
            {   
            	//playing state, one tick every CMIDlet.tickMillis ms
                if (gameState == 0)
                {   if (System.currentTimeMillis() - lastFrameTime >= (CMIDlet.tickMillis))
                    {
                            //no direction (or both) held: the auto-repeat delay is reset
                            if (keysDown[leftIndex] == keysDown[rightIndex])
                            {
                            	// 400 ms is the slowest repeat. Each move takes 30 off, down to
                            	// the floor of 150, reached on the 9th move from 400.
                            	repeatDelay=400;
                            }
                            //if dude is standing still, the movement control will work
                            if (slideState == 0)
                            {
                                //check for moving left
                                if (keysDown[leftIndex] && ((System.currentTimeMillis()-lastMoveTime) >= repeatDelay)
                                		&& playerColumn > 0)
                                {
                                    //held blocks must fit into the target column
                                    if (heldCount <= rows-1-columnHeight(playerColumn-1) || heldCount == 0)
                                    {
                                        //dude slides to the left
                                        slideState = -1;
                                        // Left moves change playerColumn now; right moves change
                                        // it when the slide ends.
                                        slideOffset = cellWidth;
                                        playerColumn--;
                                    }
                                    else 
                                        if ((keysDown[leftIndex] || keysDown[rightIndex]) && slideState == 0) 
                                            try
                                            {
                                                // Blocked move: the held blocks would not fit.
                                                // Example: 23 rows, target height 20, 3 held: 3 > 22
                                                // - 20, so only the sound plays.
                                                if (midlet.soundEnabled)
                                                    blockPlayer.start();
                                            }
                                            catch (Exception e){};
                                    // The delay shrinks on blocked moves too, and lastMoveTime is
                                    // reset either way.
                                    repeatDelay -= 30;//auto-repeat goes faster
                                    lastMoveTime = System.currentTimeMillis();
                                }
                                else if (keysDown[rightIndex] && ((System.currentTimeMillis()-lastMoveTime) >= repeatDelay)
                                		&& playerColumn < columns-1)
                                {
                                    //held blocks must fit into the target column
                                    if (heldCount <= rows-1-columnHeight(playerColumn+1) || heldCount == 0)
                                    {
                                        //the dude slides to the right
                                        slideState = 1;
                                        slideOffset = 0;
                                    }
                                    else
                                        if ((keysDown[leftIndex] || keysDown[rightIndex]) && slideState == 0) 
                                            try
                                            {
                                                if (midlet.soundEnabled)
                                                    blockPlayer.start();
                                            }
                                            catch (Exception e){};
                                    repeatDelay -= 30;//auto-repeat goes faster
                                    lastMoveTime = System.currentTimeMillis();
                                }
                                    //one press on FIRE - the dude will be grabbing or dropping stuff
                                else if (pendingKey != 0) 
                                {
                                    // FIRE and # are handled only on a tick with no move; any
                                    // other key is discarded.
                                    if (getGameAction(pendingKey) == FIRE) grabOrDrop();
                                    //# pauses the game
                                    else if (KEY_POUND == pendingKey)
                                    {
                                        gameState=1;
                                    }
                                    pendingKey = 0;
                                }
                            }
                            //lower limit of the auto-repeat delay
                            if (repeatDelay < 150)
                            { 
                                repeatDelay = 150;
                            }                            
                            
                            // dropProgress gains 50 per tick, not elapsed milliseconds. A row
                            // falls every dropInterval*20 ticks, for example 600 ticks at 30.
                            dropProgress += 50;                             //increasing the drop timer
                            if (dropProgress >= (dropInterval)*1000)
                            {
                                addRow();                                //time is up, new row will be added
                                dropProgress = 0;
                            }
                            //if time has come, a block will be sliding
                            if (System.currentTimeMillis() - nextEventTime > eventInterval)
                            {
                                triggerRandomBlock();
                                // The next random slide comes in 1..5 s.
                                eventInterval = (rng.nextInt(5) + 1) * 1000;
                                nextEventTime = System.currentTimeMillis();
                            }
                            //a new row is added when the field is nearly empty
                            if (shouldAddRow())
                            {
                                // Checked every tick, so an extra row can come on top of the
                                // timer.
                                addRow();
                            }
                            repaint();		
                            lastFrameTime = System.currentTimeMillis();
                    }
                    else
                    {   
                        // Between ticks the loop spins, yielding instead of sleeping.
                        System.gc();
                    	Thread.yield();
                    }		  	
                }
                    //paused
                else
                {
                    //# opens the pause menu with this game as its parent
                    if (gameState == 1) midlet.showMenu(this);
                    else midlet.showCanvas(this);
                    // Reached for states 1 and -1; only the pause opens the menu. This loop only
                    // yields until gameState is changed from outside it.
                    while (gameState == 1)
                    {                        
                        try
                        {
                            System.gc();
                            Thread.yield(); 
                        }
                        catch (Exception e){e.printStackTrace();}   
                    }

                    // The sound setting may have changed in the menu, so players are recreated or
                    // released to match.
                    if (midlet.soundEnabled)
                    { 
                        //creating player once again
                        loadMusic();
                    }
                    else
                    {
                        if (blowPlayer != null)
                        {
                            blowPlayer.deallocate();
                            bangPlayer.deallocate();
                            blockPlayer.deallocate();
                            blowPlayer = null;
                            bangPlayer = null;
                            blockPlayer = null;
                            System.gc();
                            Thread.yield();
                            sleep(500);                                     //gc can be calculating after this
                        }
                    }
                }
                //level cleared
                if (gameState == -1)
                {
                    // The bonus is earned when the level took at most bonusTimeSeconds (60 s)
                    // since the briefing ended.
                    if (System.currentTimeMillis() - levelStartTime <= bonusTimeSeconds*1000)
                    {
                        newBest = true;
                    }
                    //the remaining rows are counted down in paint()
                    shakeX = 0;                                              //stopping the shaking here
                    shakeY = 0;            
                    // paint() advances the countdown one row per call and sets state 3 when done;
                    // this loop only asks for frames every 350 ms.
                    while (gameState == -1)                    
                    {
                            repaint();
                            sleep(350);
                    }
                    sleep(3500);                                             //a little break for everyone
                    pendingKey = 0;
                    showingPrompt = true;
                    dropProgress = 0;        
                    //releasing the level resources
                    releaseImages();
                    //picture between levels
                    int picture = ((int)midlet.levelIndex%5);
                    try        	
                    {        	            		
                        // The picture index is levelIndex % 5, one of 0..4.
                        screenImage = Image.createImage(midlet.graphicsPath+"/xxx/"+picture+".png");
                    }                    
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }                
                    while (true)
                    {
                        // Here dropProgress counts 150 per 150 ms sleep. At 5000 (34 rounds, about
                        // 5 s) it turns to -1 and earlier key presses are dropped, so only a fresh
                        // 5 continues.
                        if (dropProgress >= 5000)
                        {
                            pendingKey = 0;
                            dropProgress = -1;
                        }
                        if (pendingKey != 0 && dropProgress == -1)
                        {
                            if (pendingKey == KEY_NUM5)
                            {
                                screenImage = null;
                                System.gc();
                                showingPrompt = false;
                                //bonus for a fast level
                                if (newBest)
                                {
                                    try        
                                    {           
                                        screenImage = Image.createImage(midlet.graphicsPath+"/best.png");
                                    }                    
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }                
                                    // The 5000-point fast-level bonus is added before the score is
                                    // saved.
                                    score += 5000;
                                    repaint();
                                    System.gc();
                                    Thread.yield();
                                    sleep(2000);
                                }
                                screenImage = null;
                                break;
                            }
                        }
                        repaint();
                        sleep(150);
                        System.gc(); 
                        Thread.yield();
                        if (dropProgress >= 0) dropProgress+=150;
                    }
                }
            }
            //game over message
            if (gameState == 2)
            {
                    repaint();
                    sleep(2000);
            }
            //release the sound players
            if (midlet.soundEnabled)
            { 
                if (blowPlayer != null)
                        {
                            blowPlayer.deallocate();
                            bangPlayer.deallocate();
                            blockPlayer.deallocate();
                            blowPlayer = null;
                            bangPlayer = null;
                            blockPlayer = null;
                            System.gc();
                            Thread.yield();
                            sleep(500);                                     //gc can be calculating after this
                        }
            }
            gameThread = null;
            // Only states 2 and 3 switch screens here; any other end state, such as 4, does
            // nothing in this switch.
            switch (gameState)
            {
                // Game over starts the same level again. midlet.score is not updated, so the
                // points of this level are dropped.
                case 2:
                    midlet.showGame();                    
                    break;
                case 3:                	
                    // The total is copied to the midlet only when a level is completed, and it
                    // becomes the baseline that the next level's goal is measured from.
                    midlet.levelIndex+=1;                	
                    midlet.score = score;                    
                    midlet.insertHighScore();
                    midlet.showGame();                    
                    break;
            }
    } 
}
