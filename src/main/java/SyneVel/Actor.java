/*
 * Holds one moving sprite: its source rectangle, a collision box relative to its position, and
 * motion that is linear in time. updatePosition derives the position from startTime, the base
 * point and a velocity per 1000 time units. restart rebases so that a new motion begins where the
 * old one stopped. The next and prev fields let actors be chained in a doubly linked list.
 */
package SyneVel;

public class Actor
{
    public int kind;
    public int baseX;
    public int baseY;
    public int posX;
    public int posY;
    public boolean finished;
    public int sourceX;
    public int sourceWidth;
    public int sourceY;
    public int sourceHeight;
    
    public int velocityX;
    public int velocityY;
    public int width;
    public int height;
    public int frame;
	
	public int boxLeft,boxTop,boxRight,boxBottom;
	
    public long startTime;
    public int mode;
    public int timeScale;

    Actor next,prev;

	static final int FLAG_NONE    = 0;
	static final int FLAG_16      = 16;
	static final int FLAG_32      = 32;
	static final int FLAG_64      = 64;
	static final int FLAG_128     = 128;
	static final int FLAG_256     = 256;
	static final int FLAG_512     = 512;

    Actor(long time)
    {
        kind = FLAG_NONE;
        baseX = 0;
        posX = 0;
        baseY = 0;
        posY = 0;
        velocityX = 0;
        velocityY = 0;
        frame = -1;
        width = 0;
        height = 0;
        startTime = time;
        finished = false;
        next = null;
        prev = null;
        timeScale = 1;
    }
    
    public void setup(int t, int xl, int yl, int vx, int vy, int sframe, int w, int h, long st)
    {
        kind = t;
        posX = xl;
        posY = yl;
        baseX = xl;
        baseY = yl;
        velocityX = vx;
        velocityY = vy;
        frame = sframe;
        width = w;
        height = h;
        startTime = st;
        finished = false;
        next = null;
        prev = null;
        timeScale = 1;
    }
    
    /**
     * Leaves width, height, finished, source, box and list links as they are.
     */
    public void reset(long time)
    {
        kind = FLAG_NONE;
        posX = 0;
        posY = 0;
        baseX = 0;
        baseY = 0;
        velocityX = 0;
        velocityY = 0;
        frame = 0;
        startTime = time;
        timeScale = 1;
    }
    public void updatePosition(long time)
    {
        // The elapsed time is cast to int before multiplying. For example, 2000 elapsed with
        // velocityX 50 gives 2000*50/1000 = 100, which is added to baseX.
        posX = (int)(time - startTime) * velocityX / 1000 + baseX;
        posY = (int)(time - startTime) * velocityY / 1000 + baseY;
    }

    public void setStartTime(long time)
    {
        startTime = time;
    }
    public void restart(long time, int newMode)
    {
        startTime = time;
        // Copying the current position into the base makes the next updatePosition continue from
        // here instead of jumping back along the old path.
        baseX = posX;
        baseY = posY;
        mode = newMode;
        timeScale = 1;
    }

	public void setBox(int l,int t,int r,int b)
	{
		boxLeft=l;
		boxTop=t;
		boxRight=r;
		boxBottom=b;		
	}

	public void setSource(int x,int y,int w,int h)
	{
		sourceX=x;
		sourceY=y;
		sourceWidth=w;
		sourceHeight=h;		
	}

    /**
     * Tests a horizontal segment at height y against the box shifted by the position, and the
     * segment's ends may come in either order. With posX 10, boxLeft 0 and boxRight 15, the
     * segment 30..20 becomes 20..30 and overlaps 10..25, so it hits.
     */
    public boolean hitTest(int left, int right, int y)
    {
        if(y < posY + boxTop || y > posY + boxBottom)
            return false;
        int maxX,minX;
        if(left > right)
        {
            maxX = left;
            minX = right;
        } 
        else
        {
            minX = left;
            maxX = right;
        }
        if (maxX < posX + boxLeft || minX > posX + boxRight) return false;
        return true;
    }
}
