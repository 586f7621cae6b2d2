import javax.microedition.lcdui.Graphics;

public final class Monster2 extends PathMover {
	
	private byte mode;
	private byte subMode;
	
	/**
	 * Rows are picked by values[3]; inside a row, entries come in groups of four chosen by (row <<
	 * 2) + values[15], so row 2 with values[15] 3 reads entry 11. The empty rows hold no frames.
	 */
	private static short[][] frameTable = new short[][] {
		
		{0,0,0,0, 1,1,1,1, 2,2,2,2}, new short[0],
		{0,0,0,0},
		{0,0,0,0},
		{0,0,0,0},
		{5,5,5,5, 6,6,6,6, 7,7,7,7},
		{8,8,8,8, 9,9,9,9, 10,10,10,10},
		new short[0],
		{11,11,11,11},
		{0,0,0,0, 1,1,1,1, 2,2,2,2},
		{3,3,4,5},
		{0,0,1,2},
		{3,3,3,3, 4,4,4,4},
	};
	
	@Override public void loadFrames(short[] frames) {
		super.loadFrames(frames);
	}
	public void loadParams() {
		
		stats = new int[42];
		// stats[4] and stats[5] both start from values[22], so the ratio used for mode changes and
		// the health bar starts at full.
		stats[4] = stats[5] = values[22];
		stats[8] = values[23];
		stats[39] = values[24];
		stats[40] = values[25];
		mode = 0;
		
		super.loadParams();
		
		// Assigned after super.loadParams, so any value that call writes to stats[28] is replaced.
		stats[28] = 1;
	}
	
	public void chooseFrame() {
		byte row = 0;
		switch (values[3]) {
				
		case 0:
			row = mode;
			break;
				
		case 5:
			row = phase;
			break;
				
		case 6:
			row = subPhase;
			break;
				
		case 12:
			row = subMode;
			break;
				
		default:
			break;
		}
		// Actions other than 0, 5, 6 and 12 always use row 0.
		super.setFrame(frameTable[values[3]][(row << 2) + values[15]]);
	}
	
	public boolean updateWalk() {
		
		preUpdate();
		
		if (super.updateWalk()) {
			return true;
		}
		switch (values[3]) {
				
		case 12:
			ticks++;
			if (ticks > 1 && animDone()) {
				changeState((short) 0);
				subPhase = 0;
			}
			return true;
		}
		return false;
	}
	
	public void think() {
		// No mode change or movement while cooldown is positive. The 40% test runs first, so
		// health below 40% goes straight to mode 2. With stats[5] 250, the limits are 100 and 175.
		if (cooldown > 0) {
			return;
		}
		// change mode once health drops below 40% or 70%
		if (stats[4] < stats[5] * 40 / 10 / 10) {
			// Action 12 starts only on the first switch into a mode; subMode selects its frame
			// row.
			if (mode != 2) {
				subMode = 1;
				mode = 2;
				changeState((short) 12);
				return;
			}
		} else if (stats[4] < stats[5] * 70 / 10 / 10) {
			if (mode != 1) {
				subMode = 0;
				mode = 1;
				changeState((short) 12);
				return;
			}
		}
		
		short[] box = getSightBox();
		Actor enemy = getTarget();
		// Movement starts only when the target's position lies inside the sight box, and never
		// when an allied actor is targeting a PlayerCharacter.
		if (!(isAllied() && enemy instanceof PlayerCharacter) && MathUtil.inRect(enemy.values[8], enemy.values[9], box[0], box[1], box[2], box[3])) {
			switch (mode) {
				case 0:
					phase = 0;
					break;
				case 1:
					phase = 1;
					break;
				case 2:
					phase = 2;
					break;
				default:
					break;
			}
			changeState((short) 5);
		}
	}
	
	public void updateTargeting() {
		if (!hitLanded && getFrameStep() > 0) {
			offsets[1] += getFrameStep();
		}
		if (isActive() && hasFrameEvent()) {
			
			short[] box = getCenter();
			// The aim point is the target's values[9] minus 18.
			int angle = MathUtil.angleTo(getTarget().values[8] - box[0], getTarget().values[9] - 18 - box[1]);
			short fromColumn = Actor.quantizeAngle(angle, 8);
			
			// Sheet frames come in blocks of nine per stats[40]: with stats[40] 1 and fromColumn 3
			// the arguments are 12 and 17.
			Sprite.create(null, 5, GameWorld.spriteSheet, stats[40] * 9 + fromColumn,
				8 + stats[40] * 9, box[0], box[1], 0, 0, angle, 13, stats[8], this, false);
		}
		if (animDone()) {
			// The cooldown comes from values[24] through stats[39] and holds off think.
			cooldown = (short) stats[39];
			changeState((short) 0);
		}
	}
	// advance the action timer and return to idle once the animation is done
	public void advanceTimer() {
		
		ticks++;
		if (ticks > 1 && animDone()) {
			changeState((short) 0);
			subPhase = 0;
		}
	}
	
	public void changeState(short action) {
		if (action == 6) {
			// The attack frame row follows the mode at the moment the attack starts.
			subPhase = mode;
		}
		super.changeState(action);
	}
	
	public void paint(Graphics g, int x, int y) {
		paintHealthBar(g, x, y - 10);
		
		try {
			short index;
			// A negative values[6] means there is no animation, so only the health bar is drawn.
			if ((index = values[6]) < 0) {
				return;
			}
			Animation anim;
			if ((anim = GameWorld.animations[index]) == null) {
				return;
			}
			
			if (!hasFlag(32)) {
				
				anim.drawFrame(g, values[7], offsets[0], x, y, false);
			}
			
			if (!hasFlag(256)) {
				
				drawEffects(g, x, y);
				
				drawStatus(g, x, y - 25);
				
				drawBubble(g, x, y - 25);
				
				drawOverlay(g, x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void paintHealthBar(Graphics g, int x, int y) {
		g.setClip(0, 0, 240, 320);
		if (hasFlag(16) && hasFlag(8) && stats.length > 6) {
			// A full bar is 50 pixels wide. With stats[4] 60 and stats[5] 120 it is 25.
			int hpLength = stats[4] * 50 * 10 / stats[5] / 10;
			g.setColor(0x00ff00);
			g.fillRect(x - 24, y + 10, hpLength, 3);
		}
	}
	public void paintShadow(Graphics g, int x, int y) {
	}
}
