/*
 * Provides display, input, timing, resource and sound services on one MIDP canvas. Drawing helpers
 * write through the graphics field into an off-screen image. repaintRegion raises a flag, asks for
 * a repaint and spins until paint has copied that image to the screen; when no image exists, paint
 * lets the game draw directly. Key events fill per-code and per-action tables, and game time
 * leaves out time spent paused. Images and sounds come from jar resources, with a packed data file
 * indexed by loadDataIndex as a fallback, and PNG palettes can be swapped by patching the PLTE
 * chunk.
 */
package SyneVel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas
{

	static final int SLOT_COUNT = 10;
	/**
	 * Indexed in parallel with players and streams by sound channel.
	 */
	VolumeControl[] volumeControls = new VolumeControl[SLOT_COUNT];
	Player[]        players = new Player[SLOT_COUNT];
	InputStream[]   streams = new InputStream[SLOT_COUNT];
	/**
	 * Channel last started successfully, reset to 0 when that channel stops or a start fails.
	 */
	int             activePlayer = 0;
	/**
	 * Static and set by any successful loadSound; it adds the sound line to the pause menu.
	 */
	static boolean  soundAvailable = false;

	Random          random = new Random();
	/**
	 * 361 entries, so that index 360 can anchor the last interpolation span.
	 */
	int[]           angleTable = new int[361];


    RecordStore		recordStore;

    /**
     * Target of every draw helper: normally the buffer's Graphics, but paint points it at the
     * screen while the game draws without a buffer.
     */
    public Graphics graphics;
    public Image    buffer;
    String message;

    public int      screenWidth;
    public int      screenHeight;
    public int      centerX;
    public int      centerY;
    /**
     * Right and bottom are inclusive, so applyClip adds 1 to get width and height; these are set
     * only when setup gets clipMax true.
     */
    public int      clipLeft;
    public int      clipTop;
    public int      clipRight;
    public int      clipBottom;
    public boolean  ready;

	static final int KEY_COUNT = 300;
	static final int ACTION_COUNT = 20;

    /**
     * Holds positive key codes, while altKeyStates holds negative ones at index -code; codes whose
     * magnitude is 300 or more are ignored.
     */
    private boolean keyStates[] = new boolean [KEY_COUNT];
    private boolean altKeyStates[] = new boolean [KEY_COUNT];
    /**
     * Indexed by the value getGameAction returns.
     */
    public boolean gameKeys[] = new boolean [ACTION_COUNT];

    public Image bobImages[] = new Image [100];
    static boolean smallScreen = false;
    /**
     * Volatile so that the spin in repaintRegion sees the write paint makes from another thread.
     */
    static volatile boolean repaintPending = false;

    static final int FLAG_CLIP   = 1;
    static final int FLAG_MIRROR = 2;


    public boolean  paused;
    public boolean  menuVisible;
    public boolean  compactMenu;
    /**
     * pauseStart is in game time, and pausedTotal is the total length of all finished pauses.
     */
    private long pauseStart;
    private long pausedTotal;

	private static long[] crcTable = new long[256];
	private boolean crcReady = false;
    Class ownerClass = getClass();
    MainPRG game;
    Font smallFont,largeFont;
    
    /**
     * A reported height of 146 is treated as 160 and sets smallScreen, so centerY and the buffer
     * use 160. When clipMax is false, the clip fields keep their earlier values.
     */
    public void setup(boolean clipMax, MainPRG prg)
    { 
    	game = prg;
        screenWidth = getWidth();
        screenHeight = getHeight();

        if (screenHeight==146) 
        {
	        screenHeight = 160;
			smallScreen = true;
        }
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        System.out.println(""+screenWidth+", "+screenHeight);

        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        fillRectColor(0, 0, screenWidth, screenHeight, 0, 0, 0);

        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(smallFont);
        
        if (clipMax == false)
        {
            return;
        } 
        else 
        {
            clipLeft = 0;
            clipTop = 0;
            clipRight = screenWidth;
            clipBottom = screenHeight;
            return;
        }
    }
    
    /**
     * With graphics null, paint takes its direct-draw branch. The draw helpers need setup to run
     * again first.
     */
    public void releaseBuffer() 
    {
    	graphics=null;
    	buffer=null;
    	System.gc();
    }
    
    /**
     * Maps a random int onto 0..limit by scaling against Integer.MAX_VALUE. For example, with
     * limit 10 and a draw of 0x3fffffff the result is 4.
     */
    public long randomLong(long limit) 
    {
        long l = random.nextInt();
        // Because l is a long, negating Integer.MIN_VALUE gives 2147483648 without overflow. That
        // one draw yields limit itself (10*2147483648/2147483647 = 10), so the range includes
        // limit.
        if(l < 0)
            l = -l;
        return (limit * l) / Integer.MAX_VALUE;
    }
	public void drawTextLeft(int x0, int xl, int yl, String txt) 
	{
		// MainPRG.textBaseline shifts every string down by the same amount; x0 takes no part in
		// the drawing.
		graphics.drawString(txt, xl, yl+MainPRG.textBaseline, Graphics.TOP | Graphics.LEFT);
    }
	public void drawTextCentered(int x0, int xc, int yc, String txt) 
	{
		graphics.drawString(txt, xc, yc+MainPRG.textBaseline, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Tries the jar path first and falls back to the packed data file, which needs loadDataIndex
     * to have run. When both fail, the slot keeps its earlier image.
     */
    public void loadBob(int n, String s)
    {
        try {
            bobImages[n] = Image.createImage(s);
            System.out.println("LoadBob Successful: "+s);
        } catch(IOException _ex) {
            byte[] b = readEntry(s);
            if (b!=null)
	            try 
	            {
		            bobImages[n] = Image.createImage(b,0,b.length);
		            System.out.println("LoadBob Successful From Res: "+s);
	            } catch (Exception e) {
		            System.out.println("LoadBob Failed From Res: "+s);
	            }
            else System.out.println("LoadBob Failed From Res: "+s);
        }
    }
    public void freeBob(int n)
    {
        bobImages[n] = null;
    }
    
    public boolean resourceExists(String s) 
    {
        InputStream stream = getClass().getResourceAsStream(s);
        if(stream == null)
            return false;
        try {
            stream.close();
        } catch(IOException _ex) {
        }
        return true;
    }

    /**
     * Bit FLAG_CLIP narrows the current clip to the stored clip rectangle before drawing. A
     * missing image only logs and is not thrown.
     */
    public void drawBob(int n, int xl, int yl, int flags)
    {
        if((flags & FLAG_CLIP) != 0)
            applyClip();
        try {
            // A clip narrowed by FLAG_CLIP stays in force after this call until something such as
            // setFullClip replaces it.
            graphics.drawImage(bobImages[n], xl, yl, Graphics.TOP | Graphics.LEFT);
        } catch(NullPointerException _ex) {
            System.out.println("Error putting bob " + n);
        }
    }
    
    public void setGreyColor(int x) 
    {
        graphics.setColor(x, x, x);
    }
    

    /**
     * Draws straight onto the screen Graphics, after paint has copied the buffer, so the buffer
     * stays free of the menu.
     */
    private void drawPauseMenu(Graphics g)
    {
        Font font;
        StringTable strings;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        String msg;
       
        strings = MainPRG.strings;
        // On a small screen, the font already held by g is used.
        if (smallScreen == false) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        font = g.getFont();

        int h = font.getHeight();
        int height;
        // The box is 93 pixels wide and three or four text rows plus 20 high. For example, a
        // 12-pixel font with sound gives 12*4+20 = 68.
        if (soundAvailable) height = h * 4 + 20;
		else height = h * 3 + 20;  

        int x = centerX - 47;
        int y = centerY - height / 2;
        g.setColor(136, 170, 255);
        g.fillRect(x, y, 93, height);
        g.setColor(0, 0, 0);
        g.drawRect(x + 1, y + 1, 90, height - 3);
        
        int snd;
        // The sound line uses string 9 or 10 depending on MainPRG.soundOn.
        if (MainPRG.soundOn == true) snd = 9;
        else snd = 10;
        msg = strings.getString(43);
        // When string 43 is "NULL", only the fixed fallback line is drawn.
        if (msg.equals("NULL")) 
        {
        	g.drawString("Pause - Press *", centerX, centerY-h/2, anchor);
        	return;
        }
        
        if(compactMenu)
            g.drawString(msg, centerX, centerY - h / 2, anchor);
        else
        {
            // The full menu draws a framed title row and then one key line per row, with y
            // stepping by the font height.
            y++;
            g.drawRect(x + 1, y, 90, h + 2);
            y += 2;
            g.drawString(strings.getString(13), centerX, y, anchor);
            y += h + 3;
            msg = "* - " + strings.getString(42);
            g.drawString(msg, centerX, y, anchor);
            y += h;
            msg = "1 - " + strings.getString(5);
            g.drawString(msg, centerX, y, anchor);
            y += h;
            if (soundAvailable)
            {
	            msg = "2 - " + strings.getString(8) + " " + strings.getString(snd);
	            g.drawString(msg, centerX, y, anchor);
	            y += h;
            }
            msg = "# - " + strings.getString(7);
            g.drawString(msg, centerX, y, anchor);
        }    
    }
    
    public void clearScreen()
    {
    	graphics.setColor(0,0,0);
    	graphics.fillRect(0,0,screenWidth,screenHeight);
    }
    
    protected void paint(Graphics g) 
    {
    	// Without a pending request, only the pause menu can be drawn; this also releases the spin
    	// in repaintRegion whichever branch runs.
    	if (repaintPending == true)
    	{
	    	if (graphics==null)
    		{
    			// no off-screen buffer: let the game draw straight onto the screen
    			graphics = g;
    			// The routine is chosen by load progress first, then by the game's message, then
    			// the normal frame.
    			if (MainPRG.loadProgress>=0) game.drawLoadingScreen();
    			else if (game.message!="") game.drawHealthBar();
    			else game.renderFrame(0);
    			graphics = null;
    		}
    		else
    		{
    			// The screen clip is reset to the whole screen so that the entire buffer is
    			// copied.
    			g.clipRect(0,0,screenWidth,screenHeight);
    			g.setClip(0,0,screenWidth,screenHeight);
    			g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
    		}
    		repaintPending = false;
  		}
  		if ((paused==true)&&(menuVisible==true)) drawPauseMenu(g);
    }
	
    protected void showNotify() 
    {
System.out.println("showNotify");
	}
    
	protected void hideNotify() 
	{
System.out.println("hideNotify");
		// Pausing here stops game time while the canvas is hidden.
		pause();
	}

    /**
     * Returns whether the key is down and clears it, so a held key reports true once until it is
     * pressed again. Code 0 always returns false.
     */
    public boolean consumeKey(int code) 
    {
        if (code==0) return false;
    	boolean down = isKeyDown(code);
        setKeyState(code, false);
        return down;
    }

    public void setKeyState(int code, boolean state) 
    {
        if(abs(code) >= KEY_COUNT)
            return;
        if(code > 0)
            keyStates[code] = state;
        else
        	altKeyStates[-code] = state;
    }

    public boolean isKeyDown(int code) 
    {
        if(abs(code) >= KEY_COUNT)
            return false;
        if(code > 0)
            return keyStates[code];
        else
        	return altKeyStates[-code];
    }
    
    protected void keyPressed(int code)
    {
        try {
            // getGameAction can throw for an unknown code; the exception is swallowed, and because
            // it comes first, the raw key state is then not recorded either.
            gameKeys[getGameAction(code)] = true;
            setKeyState(code, true);
        } catch(Exception _ex) { }
    }

    protected void keyReleased(int code) 
    {
        gameKeys[getGameAction(code)] = false;
        setKeyState(code, false);
    }
    
    public void clearKeys() 
    {
        for(int i = 0; i < gameKeys.length; i++)
            gameKeys[i] = false;
        for(int i = 0; i < keyStates.length; i++)
            keyStates[i] = false;
        for(int i = 0; i < altKeyStates.length; i++)
        	altKeyStates[i] = false;
    }

    public long getGameTime() 
    {
        // For example, after a pause running from game time 5000 to 8000, pausedTotal has grown by
        // 3000, and the clock continues from 8000.
        return System.currentTimeMillis() - pausedTotal;
    }
    
    public void pause() 
    {
        if(!paused) 
        {
            paused = true;
            // While paused, pausedTotal does not change, so in resume getGameTime() - pauseStart
            // equals the real length of the pause.
            pauseStart = getGameTime();
        }
    }
    
    public void resume() 
    {
        if(paused) 
        {
            paused = false;
            pausedTotal += getGameTime() - pauseStart;
        }
    }

    /**
     * Corners are inclusive: the region 0,0 to 9,9 clips the buffer to 10 by 10. That clip stays
     * set after return.
     */
    public void repaintRegion(int x0, int y0, int x1, int y1)
    {
    	// The flag is set before repaint so that paint copies the buffer rather than only drawing
    	// the menu.
    	repaintPending = true;
    	if (graphics!=null) graphics.setClip(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
        repaint(x0, y0, x1, y1);
        serviceRepaints();
        // wait until paint() has handled the request
        while (repaintPending)
        {
        }
    }
    
    public void fillRectColor(int x, int y, int w, int h, int r, int g, int b) 
    {
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, w, h);
    }

    public void fillRectGray(int x, int y, int w, int h, int c)
    {
        fillRectColor(x, y, w, h, c, c, c);
    }

	
    /**
     * Counts bytes by reading the whole stream in 4096-byte chunks. A read error, or a missing
     * resource whose null stream makes read throw, returns -1.
     */
    public int getResourceSize(String fname) 
    {
        DataInputStream is;
        int size = 0;
        int num = 0;

        is = new DataInputStream( ownerClass.getResourceAsStream(fname) );

		byte[] buffer = new byte[4096];
        try 
        {
            while ((num = is.read(buffer)) > 0)
              size += num;
            is.close();
            is = null;
        } 
        catch (Exception e) 
        {
            try 
            {
                is.close();
                is = null;
            } 
            catch (Exception jh) {}
           
            return -1;
        }
        return size;
    }
    
	/**
	 * Builds the standard reflected CRC-32 table for polynomial 0xEDB88320, the CRC that PNG
	 * chunks carry.
	 */
	private void initCrcTable() 
	{
		// Fill the crc table
		for (int n = 0; n < 256; n++) 
		{
			long c = n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1) != 0L)
					c = 0xEDB88320L ^ (c >> 1);
			   	 else
					c = c >> 1;
			}
			crcTable[n] = c;
		}
		crcReady = true;
	}
  	private long updateCrc(long crc, byte[] buf, int off, int end) 
  	{
	    long c = crc;
	    if (!crcReady) initCrcTable();

	    int n;
	    for (n = off; n < end; n++) 
	    {
      		// Masking after the XOR removes the sign extension of buf[n]; end is exclusive.
      		c = crcTable[(int) ((c ^ buf[n]) & 0xFF)] ^ (c >> 8);  
    	}
    	return c;
    }
    
  	private long computeCrc(byte[] buf, int off, int end) 
  	{
    	// Applies the usual CRC-32 pre- and post-inversion over buf[off..end).
    	return updateCrc(0xFFFFFFFFL, buf, off, end) ^ 0xFFFFFFFFL;
  	}
    
    /**
     * Takes the bytes from the jar when present, or else from the packed data file. It overwrites
     * the PNG palette entries with palette and rewrites the chunk CRC, and returns null when
     * loading or decoding fails.
     */
    Image loadPaletteImage(String filename,byte[] palette) 
    {
		byte[] data;
        Image im;
        int totalFileSize=0;
        
        if (!resourceExists(filename))
        {
	        data = readEntry(filename);
	        if (data==null) return null;
	        totalFileSize = data.length;
        }
        else
        {
	        totalFileSize = getResourceSize(filename);
        	if (totalFileSize==-1) return null;
        
	        DataInputStream dis=new DataInputStream(ownerClass.getResourceAsStream(filename));
    	    data = new byte[totalFileSize];
        	try 
        	{
	            dis.readFully(data);
            	dis.close();
        	} 
        	catch(Exception e) 
        	{
            	try 
            	{
                	dis.close();
            	} 
            	catch(Exception _ex) {}
	            System.out.println("Error Creating Image1");
    	        System.out.println(e.getMessage());
        		return null;
        	}
           		
        }
        // locate the PLTE chunk; count is the number of palette entries taken from the chunk length
        int pal=0,count=0,pos=0; 

		while ((pos+3<data.length)&&(pal<4))
		{
			// Uses the two bytes before the current position: the low 16 bits of a big-endian
			// chunk length. A length of 48 gives 16 entries.
			if (pos>1) count=((data[pos-1]&255)+((data[pos-2]&255)<<8))/3;
			if (data[pos]=='P')
			{
			  pal++;
			  pos++;
			  if (data[pos]=='L')
			  {
			    pal++;
			    pos++;
			    if (data[pos]=='T')
			    {
			      pal++;
  			      pos++;
			      if (data[pos]=='E') pal++;
			    }
			  }
			}
			// a partial match starts over at the byte that broke it
			if ((pal>0)&&(pal<4)) pal=0; else pos++;
		}
		// After a match, pos has moved past 'E', so palPos is the first palette byte and palPos-4
		// is the 'P' of the chunk type.
		int palPos = pos;
		// Without a PLTE chunk, the bytes are decoded unchanged.
		if (pal<4) System.out.println("Error, file "+filename+" doesn't contain a palette!");
		else
		{
			// FIX PALETTE
			int idx=0;
			// Copies whole RGB triplets until either the chunk's entry count or the supplied
			// palette runs out.
			while ((idx<palette.length)&&((idx/3)<count)) 
			{
				data[pos]=palette[idx];
				pos++; idx++;
	
				data[pos]=palette[idx];
				pos++; idx++;
				
				data[pos]=palette[idx];
				pos++; idx++;
			}
		
			// recompute the CRC of the PLTE chunk
			long crc = computeCrc(data,palPos-4,palPos+count*3);
			pos=palPos+count*3;
			data[pos]=(byte)((crc&0xff000000L)>>24);
			data[pos+1]=(byte)((crc&0xff0000L)>>16);
			data[pos+2]=(byte)((crc&0xff00L)>>8);
			data[pos+3]=(byte)(crc&0xffL);
		}
	
	
		try 
		{
	    	// totalFileSize equals data.length in both loading branches.
	    	im = Image.createImage(data,0,totalFileSize);
		}
		catch(Exception e2) {return null;}
		data=null;
		System.gc();
		return im;
    }
    
    void loadBobWithPalette(int n, String s, byte pal[]) 
    {
		// Unlike loadBob, any failure leaves the slot null.
		bobImages[n] = loadPaletteImage(s, pal);     
    }

    public void setFullClip() 
    {
        // Extends one pixel past the screen on each axis.
        graphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
    }

    public void applyClip()
    {
        // Intersects the current clip with the stored rectangle. For example, 0..175 becomes width
        // 176.
        graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
    }

	/**
	 * With FLAG_MIRROR the strip is drawn one pixel column at a time, with each column's image
	 * shifted by f*2-(frames-1), which mirrors it horizontally.
	 */
	public void drawBobStrip(int n, int x, int y, int w, int frames, int flags) 
	{
	    // The image is placed frames*w pixels left of x, and only the frames columns from x are
	    // visible. With w 8 and frames 8, columns 64..71 of the image show.
	    int x0 = x - frames * w;

        if((flags & FLAG_MIRROR) != 0)
        {
            for(int f = 0; f < frames; f++)
            {
                // setClip replaces the clip, so FLAG_CLIP is reapplied per column. Column f shows
                // image column frames*w+frames-1-f: with 8 and 8, column 0 shows 71 and column 7
                // shows 64.
                graphics.setClip(x + f, 0, 1, screenHeight + 1);
                if((flags & FLAG_CLIP) != 0)
                    applyClip();
                graphics.drawImage(bobImages[n], x0 + (f * 2 - (frames - 1)), y, Graphics.TOP | Graphics.LEFT);
            }

        } 
        else
        {
            graphics.setClip(x, 0, frames, screenHeight + 1);
            if((flags & FLAG_CLIP) != 0)
                applyClip();
            graphics.drawImage(bobImages[n], x0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawBobFrame(int n, int xl, int yl, int frame, short[][] rect, int flags)
    {
        // Each rect row holds the frame's offset within the sheet and its width and height. The
        // sheet is shifted so that this region lands at xl,yl.
        int xdif = rect[frame][0];
        int ydif = rect[frame][1];
        int w = rect[frame][2];
        int h = rect[frame][3];

        if ((flags & FLAG_MIRROR)!=0)
        {
            for (int f=0;f<w;f++)
            {
                // Column f shows sheet column xdif+w-1-f. With w 4, column 0 shows xdif+3.
                graphics.setClip(xl + f, yl, 1, h);
                if ((flags&FLAG_CLIP)!=0) applyClip();
                graphics.drawImage(bobImages[n], xl-xdif+(f * 2 - (w - 1)), yl-ydif, Graphics.TOP | Graphics.LEFT);
            }

        } 
        else
        {
            graphics.setClip(xl, yl, w, h);
            if((flags & FLAG_CLIP) != 0)
                applyClip();
            graphics.drawImage(bobImages[n], xl-xdif, yl-ydif, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * game is assigned only in setup, so setup must run before paint can use it.
     */
    public GameScreen(MainPRG p)
    {
        ready = true;
        paused = false;
        compactMenu = true;
        pausedTotal = 0L;
        buffer = null;
        graphics = null;
    }
	/**
	 * Filled by loadDataIndex, and readEntry needs them before it can find anything.
	 */
	String[]   entryNames;
	int[]      entrySizes;
	int[]      entryOffsets;
	String dataFile;

	// Index entries are 40 bytes: a 32-byte space-padded name, offset and size
	public void loadDataIndex(String name)
	{
		byte[] nameBuffer = new byte[32];
		dataFile=name;
		
		DataInputStream di = new DataInputStream(ownerClass.getResourceAsStream(dataFile));
		if (di==null) return;
		try 
		{
			int entryCount,nameLength=32;
			di.readFully(nameBuffer);
			// The first entry's offset marks the end of the index, so an offset of 400 gives 10
			// entries.
			entryCount = di.readInt()/40;
			di.close();
			entryNames = new String[entryCount];
			entryOffsets = new int[entryCount];
			entrySizes = new int[entryCount];
			// Reopened so that reading starts again at the first name.
			di = new DataInputStream(ownerClass.getResourceAsStream(dataFile));
			for (int a=0;a<entryCount;a++)
			{
				int len=32,offset=0,ret;
				// Loops because read may return fewer bytes than asked for.
				while (len!=(ret=di.read(nameBuffer,offset,len)))
				{
					len-=ret;
					offset+=ret;
				}
				nameLength=nameBuffer.length;
				// Trims trailing spaces from the end; setting c to -1 ends the scan at the first
				// other byte. A padded "hero.png" gives length 8.
				for (int c=nameBuffer.length-1;c>=0;c--)
				{
					if (nameBuffer[c]==' ') nameLength=c; else c=-1;
				}
				entryNames[a]=new String(nameBuffer,0,nameLength);
				entryOffsets[a]=di.readInt();
				entrySizes[a]=di.readInt();
			}
			di.close();
			return;		
			
		}
		catch (Exception e) 
		{
			try 
			{
				System.out.println("Error resource file!");
				di.close();
				di = null;
			}
			catch (Exception o) {};
		}

	}

	public byte[] readEntry(String filename)
	{
		int count=0,a;
		// Keeps only the part after the last '/', so "/img/a.png" matches the entry "a.png".
		for (a=0;a<filename.length();a++) if (filename.charAt(a)=='/') count=a+1;
		filename=filename.substring(count);
		a=-1;
		for (count=0;count<entryNames.length;count++)
		{
			// The scan does not stop at a match, so the last entry with this name wins.
			if (entryNames[count].equals(filename)) a=count;
		}
		if (a<0) return null;
		byte[] buffer = new byte[entrySizes[a]];
	    DataInputStream is;
	    int remaining = buffer.length,num = 0,offset=0;

	    is = new DataInputStream( ownerClass.getResourceAsStream(dataFile) );

        try 
        {
        	long skip=entryOffsets[a];
        	while ((skip>0)&&((num=(int)is.skip(skip))>0)) skip-=num;
            while (remaining!=(num = is.read(buffer,offset,remaining)))
            {
            	offset+=num;
            	remaining-=num;            	
            }
            // On a read error, the buffer is still returned, filled only as far as the read got.
            is.close();
        } 
        catch (Exception e) 
        {
            try 
            {
                is.close();
            } 
            catch (Exception jh) {}
        }
        return buffer;
	}


    public void initAngleTable()
    {
        // Stores cosine scaled by 100 at anchors about every 22.5 degrees; interpolation fills the
        // rest.
        angleTable[0] = 100;
        angleTable[22] = 92;
        angleTable[45] = 70;
        angleTable[68] = 37;
        
        angleTable[90] = 0;
        angleTable[112] = -37;
        angleTable[135] = -70;
        angleTable[158] = -92;
        
        angleTable[180] = -100;
        angleTable[202] = -92;
        angleTable[225] = -70;
        angleTable[248] = -37;
        
        angleTable[270] = 0;
        angleTable[292] = 37;
        angleTable[315] = 70;
        angleTable[338] = 92;
        
        angleTable[360] = 100;

        interpolateAngles(0, 22);
        interpolateAngles(22, 45);
        interpolateAngles(45, 68);
        interpolateAngles(68, 90);
         
        interpolateAngles(90, 112);
        interpolateAngles(112, 135);
        interpolateAngles(135, 158);
        interpolateAngles(158, 180);
         
        interpolateAngles(180, 202);
        interpolateAngles(202, 225);
        interpolateAngles(225, 248);
        interpolateAngles(248, 270);
        
        interpolateAngles(270, 292);
        interpolateAngles(292, 315);
        interpolateAngles(315, 338);
        interpolateAngles(338, 360);
    }


   private void interpolateAngles(int startAngle, int endAngle)
    {
        int span = endAngle - startAngle;
        int startCos = angleTable[startAngle];
        int endCos = angleTable[endAngle];
        for(int a = startAngle + 1; a < endAngle; a++)
        {
            // Linear between anchors. For example, between 0 (100) and 22 (92), angle 11 gives
            // 100+(-8)*11/22 = 96.
            angleTable[a] = startCos + (endCos - startCos) * (a - startAngle) / span;
        }

     }

    public int getCos(int a)
    {
        // Only degrees 0 to 359 are looked up, and any other value returns 0.
        if (a >= 360 || a < 0)
            return 0;
        return angleTable[a];
    }

    public int sign(int x)
    {
        if(x > 0)
            return 1;
        return x >= 0 ? 0 : -1;
    }

    public int abs(int x)
    {
        return x < 0 ? -x : x;
    }

    public int min(int x, int y)
    {
        return x >= y ? y : x;
    }

    public int max(int x, int y)
    {
        return x <= y ? y : x;
    }
    
    public boolean openRecords(String name) 
    {
        try {
			// Creates the store if it is missing. Every record method below uses this one store.
			recordStore = RecordStore.openRecordStore(name, true);

        } catch(Exception _ex) {
       	    return false;
        }
       
        return true;
    }
    
    public int getRecordCount() 
    {
        // Stays -1 when the store is not open or the count fails.
        int i = -1;
        try {
            i = recordStore.getNumRecords();

        } catch(Exception _ex) { }
        return i;
    }

    public void closeRecords(String name) 
    {
        try {
            recordStore.closeRecordStore(); 
		} catch(Exception _ex) { }
	}


    public void saveRecord(String name, String entry)
    {
        byte[] data = entry.getBytes();
		try {
			recordStore.addRecord(data, 0, data.length);
		} catch(Exception _ex) { }
	}

    public String readLastRecord(int x)
    {
        String msg = "";
        try 
        {
            // Reads the record whose ID is one below the next ID, which is the most recently added
            // one. Any failure, such as an empty store, returns "".
            byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            for(int i = 0; i < data.length; i++)
                msg = msg + (char)data[i];
		}
		catch(Exception _ex) {}

        return msg;
	}


    private void stopPlayer(int channel)
    {
        if(players[channel] != null)
        {
            // Clearing activePlayer here keeps it pointing at a channel that is still playing, or
            // at 0.
            if(activePlayer == channel)
                activePlayer = 0;
            try {
                players[channel].stop();
                players[channel].realize();
            } catch(Exception _ex) { }
        }
    }
    
    void stopSound(int channel)
    {
        stopPlayer(channel);
    }
   
    private boolean startPlayer(int index, int loop, int level)
    {
        if(players[index] == null)
            return false;
        // Stops channels 1 to 7 before starting, so at most one of them plays at a time; channels
        // 0, 8 and 9 are not stopped by this loop.
        for(int p = 1; p < 8; p++)
            stopSound(p);        
        try 
        {
            if(volumeControls[index] != null)
                volumeControls[index].setLevel(level);
            // In MMAPI, a loop count of -1 repeats without end.
            players[index].setLoopCount(loop);
            players[index].start();
            activePlayer = index;
            return true;
        } catch(Exception _ex) {
            activePlayer = 0;
            return false;
        }
    }

    void playSound(int chn, int loop, int level)
    {
        startPlayer(chn, loop, level);
    }
    
    private void loadSound(int i, String file)
    {
        try 
        {
            streams[i] = ownerClass.getResourceAsStream(file);        
            players[i] = Manager.createPlayer(streams[i], "audio/midi");
            players[i].realize();
            volumeControls[i] = null;
            // getControl returns null when the player has no volume control, and startPlayer
            // checks for that.
            volumeControls[i] = (VolumeControl)players[i].getControl("VolumeControl");
            players[i].prefetch();
            // Starts at full level and stops again at once, and through startPlayer also stops
            // channels 1 to 7.
            startPlayer(i, 1, 100);
            stopSound(i);
            // Reached only when every earlier step succeeded.
            soundAvailable = true;
        } catch(Exception _ex) {
        	// The stream is closed here only when no player was created from it.
        	if (players[i] == null) try { streams[i].close(); } catch(Exception e) { }
        	System.out.println("NoSound "+file+" "+_ex.toString()+" >> "+players[i]);
        }
    }
    
    
    public void setSound(int channel, String file)
    {
        releaseSound(channel);
        loadSound(channel, file);
    }
    
    public void releaseSound(int channel)
    {
        if(players[channel] != null)
        {
            try 
            {
                // Any exception stops the remaining release steps without a report.
                stopSound(channel);
                players[channel].deallocate();
                players[channel].close();
                players[channel] = null;
                streams[channel].close();
                streams[channel] = null;
                System.gc();
            } catch(Exception _ex) { }
        }
    }
}
