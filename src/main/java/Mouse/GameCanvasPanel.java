package Mouse;

import javax.microedition.lcdui.Graphics;

public class GameCanvasPanel extends Walker {
	private GameCanvas owner;

	public GameCanvasPanel(MazeGame me) {
		super(me,0,0);
		owner = me.resources;
	}



	void setFrame(int newFrame){}

    void resize(int width, int height){}

	/* Back on the start tile, idle, after the level is reloaded. */
	void reset(){
		prepareFrame();
		setMode(state[9],MODE_IDLE);
	}

	/* No animation and idle; no board is loaded yet. */
	void clear(){
		state[7]=-1;
		state[10]=MODE_IDLE;
	}

	/* Mark as idle, copy the saved position back and recompute the screen position. */
	void prepareFrame(){
		state[9]=1;
		idleCount=0;
		state[0]=state[12];
		state[1]=state[13];
		game.tileToScreen(state[2],state[3],position);
		// state[9] was just set to 1, so this takes the nonzero branch, with tick false.
		onTick(state[9],false);
	}

	void stopAnimation(){
		prepareFrame();
		game.loadLevel();
	}

	boolean isValid(int direction,int i,boolean turn){
		return(true);
	}


	void scroll(int x, int y){
	}


	void onTick(int message,boolean tick){
		if(message == 0){
			if(tick && (state[10] != 0)){
			}
		}
		else{
			int direction = -1;
			// Only codes -1 to -4 map to a direction; any other nonzero message leaves it at -1.
			switch(message){
				case -2:
                    direction = 3;
                    break;
				case -1:
                    direction = 2;
                    break;
				case -3:
                    direction = 0;
                    break;
				case -4:
                    direction = 1;
                    break;
			}
		}
	}


	void paint(Graphics g){
		// Nothing is drawn until frames is set.
		if(frames==null){
			return;
		}
	}
}
