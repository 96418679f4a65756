import javax.microedition.lcdui.Graphics;

/**
 * Base for units whose stats come from MapLoader.tileData and whose animation runs as a countdown
 * of frames, with a remainder for frames queued beyond one cycle.
 */
public abstract class Actor {
	protected short shotInterval;
	private short delay;
	protected short cooldown;
	private byte frameLength;
	protected byte frame;
	protected short remainder;
	private int reach;
	protected int shotSpeed;
	private short power;
	private int radius;
	protected short shotDelay;
	protected MapActor room;
	protected Viewport shooter;
	protected static GameController battlefield;
	protected boolean playerOwned;
	/**
	 * A negative index skips stat loading, so every stat stays zero. Player-owned stats are read
	 * from table 3 at column index*3+sub (index 2, sub 1 gives column 7); others from table 1 at
	 * column index.
	 */
	public Actor(GameController battlefield, MapActor room, int index, boolean playerOwned, int sub){
		this.room=room;
		this.shooter=room;
		Actor.battlefield=battlefield;
		this.playerOwned=playerOwned;
		if(index<0)
			return;
		if(playerOwned){
			this.shotSpeed=MapLoader.tileData[3][6][index*3+sub];
			this.shotInterval=(short)MapLoader.tileData[3][7][index*3+sub];
			this.radius=MapLoader.tileData[3][8][index*3+sub];
			this.shotDelay=(short)MapLoader.tileData[3][9][index*3+sub];
			this.power=(short)MapLoader.tileData[3][10][index*3+sub];
			this.reach=MapLoader.tileData[3][11][index*3+sub];
			this.delay=(short)MapLoader.tileData[3][13][index*3+sub];
			this.frameLength=(byte)MapLoader.tileData[3][12][index*3+sub];
		}else{
			this.shotSpeed=MapLoader.tileData[1][8][index];
			this.shotInterval=(short)MapLoader.tileData[1][9][index];
			this.radius=MapLoader.tileData[1][10][index];
			this.shotDelay=(short)MapLoader.tileData[1][11][index];
			this.power=(short)MapLoader.tileData[1][12][index];
			this.reach=MapLoader.tileData[1][13][index];
			this.delay=(short)MapLoader.tileData[1][15][index];
			this.frameLength=(byte)MapLoader.tileData[1][14][index];
		}
	}
	public abstract void onStart();
	public final void setShooter(Viewport shooter){
		this.shooter=shooter;
	}
	public final int getReach(){
		return this.reach;
	}
	public final int getPower(){
		return this.power;
	}
	public final int getRemainder(){
		return this.remainder;
	}
	public final int getFrame(){
		return this.frame;
	}
	/**
	 * Starts a new cycle only when idle (frame and remainder both zero); otherwise the amount is
	 * only queued. With frameLength 4 and amount 10 from idle, frame becomes 4 and remainder 6.
	 */
	public final void addTime(int amount){
		if(this.remainder+this.frame==0){
			this.cooldown=this.delay;
			if(amount>this.frameLength){
				this.frame=this.frameLength;
				this.remainder=(short)(amount-this.frameLength);
			}else{
				this.frame=(byte)amount;
			}
		}else
			this.remainder+=amount;
	}
	/**
	 * Unlike addTime, this always overwrites the state and clears the cooldown rather than
	 * starting it.
	 */
	public final void setTime(int amount){
		if(amount>this.frameLength){
			this.frame=this.frameLength;
			this.remainder=(short)(amount-this.frameLength);
		}else{
			this.frame=(byte)amount;
			this.remainder=0;
		}
		this.cooldown=0;
	}
	/**
	 * A remainder of -1 marks endless looping: advanceFrame refills the frame from frameLength
	 * each time it hits zero.
	 */
	public final void reset(){
		this.frame=this.frameLength;
		this.remainder=-1;
		this.cooldown=0;
	}
	protected abstract void onFrameChange();
	/**
	 * Only acts while work is queued and the frame is below frameLength; it tops the frame up from
	 * the remainder and counts as a frame change.
	 */
	public final void fastForward(){
		int gap;
		if(this.remainder>0){
			gap=this.frameLength-this.frame;
			if(gap>0){
				this.cooldown=this.delay;
				if(this.remainder>=gap){
					this.frame=this.frameLength;
					this.remainder-=gap;
				}else{
					this.frame+=this.remainder;
					this.remainder=0;
				}
				this.onFrameChange();
			}
		}
	}
	/**
	 * Returns true only when the frame reaches zero and a new segment is loaded, either from a
	 * positive remainder or by looping when the remainder is negative. With a zero remainder the
	 * frame stays at zero and false is returned.
	 */
	protected final boolean advanceFrame(){
		this.frame--;
		if(this.frame==0){
			if(this.remainder>0){
				this.cooldown=this.delay;
				if(this.remainder>=this.frameLength){
					this.frame=this.frameLength;
					this.remainder-=this.frameLength;
				}else{
					this.frame=(byte)this.remainder;
					this.remainder=0;
				}
				this.onFrameChange();
				return true;
			}else if(this.remainder<0){
				this.cooldown=this.delay;
				this.frame=this.frameLength;
				this.onFrameChange();
				return true;
			}
		}
		return false;
	}
	/**
	 * Loops unconditionally, ignoring the remainder.
	 */
	protected final void stepFrame(){
		this.frame--;
		if(this.frame==0){
			this.cooldown=this.delay;
			this.frame=this.frameLength;
			this.onFrameChange();
		}
	}
	/**
	 * The excluded viewport always gets the full power. Other occupied cells get scaled power only
	 * when their range is below effectRadius squared.
	 */
	public static void applyAreaEffect(Viewport excluded, Projectile projectile, int x, int y, int power, int effectRadius){
		if(excluded!=null)
			excluded.takeHit(power, projectile);
		int radiusSquared=effectRadius*effectRadius;
		int count=Actor.battlefield.getObjectCount();
		Viewport other;
		long range;
		// Cells are walked by index up to the object count reported by the battlefield.
		for(int k=0;k<count;k++){
			other=Actor.battlefield.getObject(k);
			if(other==excluded)
				continue;
			if(!other.isAlive())
				continue;
			range=other.getSquaredDistance(x, y);
			if(range<radiusSquared){
				// Scale the effect down by the range relative to the radius
				other.takeHit(power*(1024-((MathUtil.searchSqrt((int)range, 0, (int)range)<<10)/effectRadius))/1024, projectile);
			}
		}
	}
	public final void applyEffect(Viewport excluded, Projectile projectile){
		int bx=projectile.getX();
		int by=projectile.getY();
		Actor.applyAreaEffect(excluded, projectile, bx, by, this.power, this.radius);
	}
	public abstract void moveTo(int elapsed, int x, int y);
	public abstract boolean isIdle();
	public abstract boolean canAttack();
	public abstract boolean canMove();
	public abstract boolean isVisible();
	public abstract boolean isDead();
	public abstract void fire();
	public abstract void stopAiming();
	public abstract boolean isAiming();
	public abstract void attack(Viewport viewport, Projectile projectile);
	public abstract void steer(Projectile projectile);
	public final boolean isCoolingDown(){
		if(this.cooldown>0)
			return true;
		return false;
	}
	public final int getCooldown(){
		return this.cooldown;
	}
	public final int getDelay(){
		return this.delay;
	}
	public abstract void onEnter();
	public abstract void onExit();
	public abstract void draw(Graphics graphics, Camera camera, int direction);
	public abstract void drawAt(Graphics graphics, Camera camera, Projectile projectile);
}
