/*
 * MIDlet entry point: shows a GameCanvas on start, saves its data on destroy, and keeps a static
 * instance so shutdown() can end the app.
 */
package Mouse;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet

{
	public static CatMID instance;
    private GameCanvas screen = new GameCanvas();
	                         
    public CatMID() { 
	  instance = this;               
    }

    public void startApp()
    {
		if(screen == null)
		    screen = new GameCanvas(); 
		Display.getDisplay(this).setCurrent(this.screen);
    }
    
    public void pauseApp() {}
        
    public void destroyApp(boolean unconditional){
	  screen.saveData();	   
    }
    
    public static void shutdown(){
	  // Runs before notifyDestroyed so the canvas data is saved before the platform is told the
	  // app has ended.
	  instance.destroyApp(true);
      instance.notifyDestroyed();
   	  instance = null;	      
    }
}
