import javax.microedition.lcdui.Graphics;

/**
 * Base for weapons whose stats come from MapLoader.tileData and whose ammunition is a loaded clip
 * of rounds, with a reserve for rounds beyond one clip.
 */
public abstract class Actor {
	protected short shotInterval;
	private short reloadTime;
	protected short cooldown;
	private byte clipSize;
	protected byte clip;
	protected short reserve;
	private int reach;
	protected int shotSpeed;
	private short power;
	private int radius;
	protected short shotDelay;
	protected MapActor owner;
	protected Viewport shooter;
	protected static GameController battlefield;
	protected boolean targetsPlayer;
	/**
	 * A negative index skips stat loading, so every stat stays zero. Stats of actors that target
	 * the player are read from table 3 at column index*3+sub (index 2, sub 1 gives column 7); others
	 * from table 1 at column index.
	 */
	public Actor(GameController battlefield, MapActor owner, int index, boolean targetsPlayer, int sub){
		this.owner=owner;
		this.shooter=owner;
		Actor.battlefield=battlefield;
		this.targetsPlayer=targetsPlayer;
		if(index<0)
			return;
		if(targetsPlayer){
			this.shotSpeed=MapLoader.tileData[3][6][index*3+sub];
			this.shotInterval=(short)MapLoader.tileData[3][7][index*3+sub];
			this.radius=MapLoader.tileData[3][8][index*3+sub];
			this.shotDelay=(short)MapLoader.tileData[3][9][index*3+sub];
			this.power=(short)MapLoader.tileData[3][10][index*3+sub];
			this.reach=MapLoader.tileData[3][11][index*3+sub];
			this.reloadTime=(short)MapLoader.tileData[3][13][index*3+sub];
			this.clipSize=(byte)MapLoader.tileData[3][12][index*3+sub];
		}else{
			this.shotSpeed=MapLoader.tileData[1][8][index];
			this.shotInterval=(short)MapLoader.tileData[1][9][index];
			this.radius=MapLoader.tileData[1][10][index];
			this.shotDelay=(short)MapLoader.tileData[1][11][index];
			this.power=(short)MapLoader.tileData[1][12][index];
			this.reach=MapLoader.tileData[1][13][index];
			this.reloadTime=(short)MapLoader.tileData[1][15][index];
			this.clipSize=(byte)MapLoader.tileData[1][14][index];
		}
	}
	public abstract void loadSprites();
	public final void setShooter(Viewport shooter){
		this.shooter=shooter;
	}
	public final int getReach(){
		return this.reach;
	}
	public final int getPower(){
		return this.power;
	}
	public final int getReserve(){
		return this.reserve;
	}
	public final int getClip(){
		return this.clip;
	}
	/**
	 * Loads a new clip only when empty (clip and reserve both zero); otherwise the amount only
	 * goes to the reserve. With clipSize 4 and amount 10 from empty, clip becomes 4 and reserve 6.
	 */
	public final void addAmmo(int amount){
		if(this.reserve+this.clip==0){
			this.cooldown=this.reloadTime;
			if(amount>this.clipSize){
				this.clip=this.clipSize;
				this.reserve=(short)(amount-this.clipSize);
			}else{
				this.clip=(byte)amount;
			}
		}else
			this.reserve+=amount;
	}
	/**
	 * Unlike addAmmo, this always overwrites the state and clears the cooldown rather than
	 * starting it.
	 */
	public final void setAmmo(int amount){
		if(amount>this.clipSize){
			this.clip=this.clipSize;
			this.reserve=(short)(amount-this.clipSize);
		}else{
			this.clip=(byte)amount;
			this.reserve=0;
		}
		this.cooldown=0;
	}
	/**
	 * A reserve of -1 marks endless ammunition: useRound refills the clip from clipSize
	 * each time it hits zero.
	 */
	public final void setEndlessAmmo(){
		this.clip=this.clipSize;
		this.reserve=-1;
		this.cooldown=0;
	}
	protected abstract void onReload();
	/**
	 * Only acts while the reserve holds rounds and the clip is below clipSize; it tops the clip up
	 * from the reserve and counts as a reload.
	 */
	public final void reload(){
		int gap;
		if(this.reserve>0){
			gap=this.clipSize-this.clip;
			if(gap>0){
				this.cooldown=this.reloadTime;
				if(this.reserve>=gap){
					this.clip=this.clipSize;
					this.reserve-=gap;
				}else{
					this.clip+=this.reserve;
					this.reserve=0;
				}
				this.onReload();
			}
		}
	}
	/**
	 * Returns true only when the clip reaches zero and a new clip is loaded, either from a
	 * positive reserve or endlessly when the reserve is negative. With a zero reserve the
	 * clip stays at zero and false is returned.
	 */
	protected final boolean useRound(){
		this.clip--;
		if(this.clip==0){
			if(this.reserve>0){
				this.cooldown=this.reloadTime;
				if(this.reserve>=this.clipSize){
					this.clip=this.clipSize;
					this.reserve-=this.clipSize;
				}else{
					this.clip=(byte)this.reserve;
					this.reserve=0;
				}
				this.onReload();
				return true;
			}else if(this.reserve<0){
				this.cooldown=this.reloadTime;
				this.clip=this.clipSize;
				this.onReload();
				return true;
			}
		}
		return false;
	}
	/**
	 * Refills endlessly, ignoring the reserve.
	 */
	protected final void useRoundEndless(){
		this.clip--;
		if(this.clip==0){
			this.cooldown=this.reloadTime;
			this.clip=this.clipSize;
			this.onReload();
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
	public abstract void update(int elapsed, int x, int y);
	public abstract boolean isIdle();
	public abstract boolean canAttack();
	public abstract boolean isAutomatic();
	public abstract boolean isVisible();
	public abstract boolean isDead();
	public abstract void fire();
	public abstract void stopAiming();
	public abstract boolean isAiming();
	public abstract void attack(Viewport viewport, Projectile projectile);
	public abstract void onMiss(Projectile projectile);
	public final boolean isCoolingDown(){
		if(this.cooldown>0)
			return true;
		return false;
	}
	public final int getCooldown(){
		return this.cooldown;
	}
	public final int getReloadTime(){
		return this.reloadTime;
	}
	public abstract void cancelAim();
	public abstract void dropTarget();
	public abstract void draw(Graphics graphics, Camera camera, int direction);
	public abstract void drawProjectile(Graphics graphics, Camera camera, Projectile projectile);
}
