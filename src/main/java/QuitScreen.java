import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static holder for the quit flow. Keys and painting check the more-games screen, then the exit
 * screen, then the confirm prompt, in that order.
 */
public final class QuitScreen {
	// image of the logo
	static Image logo = null;
	static  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
	

	//////////////////////////////////////////////////////////////////////////////

	// check for keys, consuming the key if it matches
	private static boolean consumeKey(int key) {
		// Clearing keyCode to 0 makes one press act only once; later checks in the same call see
		// no key.
		if(GameState.keyCode == key) {
			GameState.keyCode=0;
			return true;
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////

	// handle keys
	static void handleKeys()
	{
		
		// After the right softkey clears this screen the key is already consumed, so the branches
		// below do nothing this frame.
		if(GameState.resumeRequested) { // more games screen is showing
			if(consumeKey(-6)) { // left softkey
				MySims.openLink(MySims.moreGamesLink);
				return;
			} else if(consumeKey(-7)) { // right softkey
				GameState.resumeRequested = false;				
			}
		}
		// The exit screen is checked before the prompt because quitRequested stays true once the
		// exit screen is reached.
		if(GameState.exitScreenShown) { // exit screen is showing
			if(consumeKey(-6)) { // left softkey
				// open the link and stop the game
				MySims.openLink(MySims.moreGamesLink);
				// Stopping the game loop comes after the link is opened.
				MySims.game.running=false;
				return;
				
			} else if(consumeKey(-7)) { // right softkey
				// stop the game
				MySims.game.running=false;				
				return;
			}
		}
		else if(GameState.quitRequested)  // confirm exit prompt is showing
		{
			if(consumeKey(-6)) { // left softkey
				// quitRequested is left set; exitScreenShown takes priority in both handleKeys
				// and paint.
				GameState.exitScreenShown = true; // go to the exit screen
			} 
			else if(consumeKey(-7)) { // right softkey
				GameState.quitRequested = false; // return		
			}
		}
		
	}

	//////////////////////////////////////////////////////////////////////////////
	
	static void paint(Graphics g) {
		// load the logo
		if(logo == null) {
			// Loaded lazily and retried on each paint while loading fails; without it the logo is
			// skipped.
			try {
				logo = Image.createImage("/logo/last.png");
			} catch(IOException ioe) {
			}
		}
		
		g.setFont(font);
		String okLabel = "确定";
		String backLabel = "返回";
		String exitLabel = "退出";
		// Line spacing is font height plus 4, e.g. a 16 pixel font gives 20.
		int lineSpacing = font.getHeight() + 4;
		if(GameState.resumeRequested) { // more games screen is showing
			g.setColor(0x000000);
			g.setClip(0, 0,g.getClipWidth(), g.getClipHeight());			
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			
			// draw the logo
			if(logo != null) g.drawImage(logo, g.getClipWidth()/2, g.getClipHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
						
			g.setColor(0xffffff);
			// draw the text
			g.drawString("更多游戏", g.getClipWidth()/2, 10,Graphics.TOP | Graphics.HCENTER);
			// Text is wrapped to lines at most 210 pixels wide.
			String[] moreGamesLines = TextWrapper.wrap(MySims.moreGamesText,font, 210);
			int yStart = g.getClipHeight()/2 - (moreGamesLines.length * (lineSpacing/2));
			for(int i=0;i<moreGamesLines.length;++i)
				g.drawString(moreGamesLines[i], g.getClipWidth()/2,yStart + (lineSpacing*(i+1)), Graphics.TOP | Graphics.HCENTER);	
									
						
			// menu options			
			g.drawString(okLabel, 5, g.getClipHeight()-5, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(backLabel, g.getClipWidth()-5, g.getClipHeight()-5, Graphics.BOTTOM | Graphics.RIGHT);
		} else if(GameState.exitScreenShown) { // exit screen
			g.setColor(0x000000);
			g.setClip(0, 0,g.getClipWidth(), g.getClipHeight());			
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			
			// draw the logo
			if(logo != null) g.drawImage(logo, g.getClipWidth()/2, g.getClipHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
			
			g.setColor(0xffffff);
			// draw the text
			String[] exitLines = TextWrapper.wrap(MySims.exitText,font, 210);
			// Centers the block vertically: 3 lines with spacing 20 start at half height minus 30,
			// drawn at +20, +40 and +60.
			int startY = g.getClipHeight()/2 - (exitLines.length * (lineSpacing/2));
			for(int i=0;i<exitLines.length;++i)
				g.drawString(exitLines[i], g.getClipWidth()/2,startY + (lineSpacing*(i+1)), Graphics.TOP | Graphics.HCENTER);					
			
			// menu options
			g.drawString(okLabel , 5, g.getClipHeight()-5, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(exitLabel, g.getClipWidth()-5, g.getClipHeight()-5, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else if(GameState.quitRequested) { // confirm exit prompt
			g.setColor(0x000000);
			g.setClip(0, 0,g.getClipWidth(), g.getClipHeight());			
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());												
			
			g.setColor(0xffffff);
			
			g.drawString("确定退出", g.getClipWidth()/2, g.getClipHeight()/2, Graphics.TOP | Graphics.HCENTER);										
			
			// menu options
			g.drawString("是", 5, g.getClipHeight()-5, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", g.getClipWidth()-5, g.getClipHeight()-5, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
	}

}
