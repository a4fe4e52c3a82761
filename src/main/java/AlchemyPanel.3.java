import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlchemyPanel
{
	public static Image[] iconImages;
	
	public static short[][] itemTable;
	public static short[][][][] frameTable;

	private static Hashtable frameIndex;

	/**
	 * Layout rects are {id, x, y, width, height}; this one covers the 320x240 screen.
	 */
	public static final int[] fullScreenRect = { 0, 0, 0, 320, 240 };

	private static int prevSel;
	private static int curSel;
	private static int focusId;
	private static int[] selStack = new int[15];
	private static int selTop = -1;

	private static Hero player;
	private static int[][] layoutRects;
	private static int[] currentRect = new int[5];

	public static byte[] equipState;
	public static Vector[][] vectorTable;
	public static byte mode;
	public static byte[] byteTable;
	public static boolean flag;
	private static Vector[] vectors;
	public static String[] strings;
	private static byte[] byteBuffer;
	private static boolean switchOn;
	private static int counter;
	private static final short[] shortValues;


	/**
	 * The number of labels picks the layout: one label shows only the first party member, two or
	 * three show that many member slots plus the labels. Any other length draws nothing.
	 */
	public static void drawItems(Graphics g, byte[] drawPos, String[] drawText)
	{
		int[] frameShowAlign = new int[5];
		int[] frameShowBar0 = new int[5];
		int[] frameShowBar0Bottom = new int[5];
		int[] frameShowBar1 = new int[5];
		int[] frameShowName = new int[5];
		int[] frameShowName2 = new int[5];
		switch(drawText.length)
		{
			case 1:
			{
				Actor hero = null;
				layoutRects = createRects(66566);
				drawFrameFull( g, 66566 );
				hero = (Hero) Game.getActor( Game.partyMembers[0] );
				currentRect = layoutRects[0];
				drawFrameCentered( g, 2055, currentRect );
				drawFrameCentered( g, 0, currentRect );
				
				// draw hp value
				currentRect = layoutRects[1];
				TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(),currentRect, true );
				// draw hp bar
				currentRect = layoutRects[4];
				g.setColor( (251 << 16) + (0 << 8) + 0 );
				g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
				// draw hp bar cover
				currentRect = layoutRects[6];
				// The cover paints the empty part of the bar black from x+w onward. Example:
				// 30/120 hp on a 60 px bar gives w=15, covering 45 px. A zero maximum stat throws
				// ArithmeticException.
				int w = hero.stats[1] * currentRect[3] / hero.stats[2];
				g.setColor( 0 );
				g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );

				// draw mp value
				currentRect = layoutRects[2];
				TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(),currentRect, true );
				// draw mp bar
				currentRect = layoutRects[5];
				g.setColor( (0 << 16) + (0 << 8) + 255 );
				g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
				// draw mp bar cover
				currentRect = layoutRects[7];
				w = hero.stats[3] * currentRect[3] / hero.stats[4];
				g.setColor( 0 );
				g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );

				currentRect = layoutRects[3];
				g.setColor( (228 << 16) + (231 << 8) + 8 );
				TextDraw.drawColored( g, drawText[0], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight)/2, Graphics.HCENTER | Graphics.TOP, g.getColor(), 0 );
				break;
			}
			case 2:
			{
				layoutRects = createRects(66567);
				drawFrameFull( g, 66567 );

				Actor hero = null;
				short portraitID = -1;
				// partySize must not exceed the slots laid out below, two in this branch or three
				// in the next; an extra member would keep the previous member's rectangles.
				for ( int j = 0; j < Game.partySize; j++ )
				{
					hero = (Hero) Game.getActor( Game.partyMembers[j] );
					portraitID = hero.attributes[1];
					currentRect = layoutRects[j];
					// equipState[0] holds the party index drawn with the highlighted background
					// frame.
					if(equipState[0]==j)
						drawFrameCentered( g, 2055, currentRect );
					else
						drawFrameCentered( g, 2056, currentRect );
					drawFrameCentered( g, 0+portraitID, currentRect );

					// draw hp and mp bar
					switch ( j )
					{
						case 0:
						{
							frameShowBar0 = layoutRects[8];
							frameShowAlign = layoutRects[2];
							frameShowBar0Bottom = layoutRects[9];
							frameShowBar1 = layoutRects[10];
							frameShowName = layoutRects[3];
							frameShowName2 = layoutRects[11];
							break;
						}
						case 1:
						{
							frameShowBar0 = layoutRects[12];
							frameShowAlign = layoutRects[4];
							frameShowBar0Bottom = layoutRects[13];
							frameShowBar1 = layoutRects[14];
							frameShowName = layoutRects[5];
							frameShowName2 = layoutRects[15];
							break;
						}
					}
					// draw hp value
					currentRect = frameShowBar0;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(),currentRect, true );
					// draw hp bar
					currentRect = frameShowAlign;
					g.setColor( (251 << 16) + (0 << 8) + 0 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw hp bar cover
					currentRect = frameShowBar0Bottom;
					int w = hero.stats[1] * currentRect[3] / hero.stats[2];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
					// draw mp value
					currentRect = frameShowBar1;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(),currentRect, true );
					// draw mp bar
					currentRect = frameShowName;
					g.setColor( (0 << 16) + (0 << 8) + 255 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw mp bar cover
					currentRect = frameShowName2;
					w = hero.stats[3] * currentRect[3] / hero.stats[4];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
				}

				// draw attr names
				for ( int j = 0; j < drawText.length; j++ )
				{
					currentRect = layoutRects[j + 6];
					// drawPos[0] is the highlighted label index; it gets the cursor frame and the
					// highlight colour.
					if ( drawPos[0] == j )
					{
						drawFrameCentered( g, 66565, currentRect );
						g.setColor( (228 << 16) + (231 << 8) + 8 );
					}
					else
					{
						g.setColor( (168 << 16) + (241 << 8) + 242 );
					}
					TextDraw.drawColored( g, drawText[j], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight)/2, Graphics.HCENTER | Graphics.TOP, g.getColor(), 0 );
				}
				break;
			}
			case 3:
			{
				layoutRects = createRects(66568);
				drawFrameFull( g, 66568 );

				Actor hero = null;
				short portraitID = -1;
				for ( int j = 0; j < Game.partySize; j++ )
				{
					hero = (Hero) Game.getActor( Game.partyMembers[j] );
					portraitID = hero.attributes[1];
					currentRect = layoutRects[j];
					if(equipState[0]==j)
						drawFrameCentered( g, 2055, currentRect );
					else
						drawFrameCentered( g, 2056, currentRect );
					drawFrameCentered( g, 0+portraitID, currentRect );
					
					switch ( j )
					{
						case 0:
						{
							frameShowBar0 = layoutRects[12];
							frameShowAlign = layoutRects[3];
							frameShowBar0Bottom = layoutRects[13];
							frameShowBar1 = layoutRects[16];
							frameShowName = layoutRects[4];
							frameShowName2 = layoutRects[14];
							break;
						}
						case 1:
						{
							frameShowBar0 = layoutRects[15];
							frameShowAlign = layoutRects[5];
							frameShowBar0Bottom = layoutRects[17];
							frameShowBar1 = layoutRects[18];
							frameShowName = layoutRects[6];
							frameShowName2 = layoutRects[19];
							break;
						}
						case 2:
						{
							frameShowBar0 = layoutRects[20];
							frameShowAlign = layoutRects[7];
							frameShowBar0Bottom = layoutRects[21];
							frameShowBar1 = layoutRects[22];
							frameShowName = layoutRects[8];
							frameShowName2 = layoutRects[23];
							break;
						}
					}
					// draw hp value
					currentRect = frameShowBar0;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[1]).append('/').append(hero.stats[2]).toString(),currentRect, true );
					// draw hp bar
					currentRect = frameShowAlign;
					g.setColor( (251 << 16) + (0 << 8) + 0 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw hp bar cover
					currentRect = frameShowBar0Bottom;
					int w = hero.stats[1] * currentRect[3] / hero.stats[2];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
					// draw mp value
					currentRect = frameShowBar1;
					TextDraw.drawInRect(g, (new StringBuffer()).append("").append(hero.stats[3]).append('/').append(hero.stats[4]).toString(),currentRect, true );
					// draw mp bar
					currentRect = frameShowName;
					g.setColor( (0 << 16) + (0 << 8) + 255 );
					g.fillRect( currentRect[1], currentRect[2], currentRect[3], currentRect[4] );
					// draw mp bar cover
					currentRect = frameShowName2;
					w = hero.stats[3] * currentRect[3] / hero.stats[4];
					g.setColor( 0 );
					g.fillRect( currentRect[1] + w, currentRect[2], currentRect[3] - w, currentRect[4] );
				}

				// draw attr names
				for ( int j = 0; j < drawText.length; j++ )
				{
					currentRect = layoutRects[j + 9];
					if ( drawPos[0] == j )
					{
						drawFrameCentered( g, 66565, currentRect );
						g.setColor( (228 << 16) + (231 << 8) + 8 );
					}
					else
					{
						g.setColor( (168 << 16) + (241 << 8) + 242 );
					}
					TextDraw.drawColored( g, drawText[j], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - UiTheme.smallFontHeight)/2, Graphics.HCENTER | Graphics.TOP, g.getColor(), 0 );
				}
				break;
			}
		}
	}

	/**
	 * The rect passed in needs at least 8 elements, which is more than the 5-element rects used
	 * elsewhere. Index 2 holds h*w.
	 */
	private static final void setRect( int[] rect, int y, int h, int w )
	{
		rect[0] = 0;
		rect[1] = y;
		rect[3] = h;
		rect[4] = w;
		rect[2] = h * w;
		rect[5] = 0;
		rect[6] = 0;
		rect[7] = -1;
	}

	private static final void drawTextItems( Graphics g, int[] lineInfo, int[][] lines, String[] text, String[] text2 )
	{
		// lineInfo[5] is the index of the first visible item, so i+total maps a visible slot to
		// the item it shows; lineInfo[0] is the cursor index.
		int total = lineInfo[5];
		int index = -1;
		int x = 0;
		int y = 0;
		for ( int i = 0; i < lines.length; i++ )
		{
			if ( i+total == lineInfo[0] )
			{
				drawFrameCentered( g, 67841, lines[i] ); // 画在光标上
			}
			else
			{
				drawFrameCentered( g, 67842, lines[i] );
			}

			// Entries past the end of text, or equal to -1, leave the slot empty; the other
			// entries must parse as integers or parseInt throws.
			index = (i+total) >= text.length?-1:Integer.parseInt(text[i+total]);
			if ( index > -1 )
			{
				x = (lines[i][1] + lines[i][3] / 2);
				y = (lines[i][2] + lines[i][4] / 2);
				Game.drawSprite( g, (byte) 2, index, x, y, null );
					drawFrame( g, 67843, (lines[i][1] + lines[i][3] / 2), (lines[i][2] + lines[i][4] - 5) );
					// text2 must cover every index that has a sprite, or this throws.
					TextDraw.drawInRect( g, text2[i+total], new int[]{lines[i][0], (lines[i][1] + (lines[i][3]+6+text2[i+total].length()*8) / 2), (lines[i][2] + lines[i][4] - 5), 0, 0}, true );
			}
		}
	}

	private static final void drawIconItems( Graphics g, int[] lineInfo, int[][] lines, short[] icons, String[] text )
	{
		int total = lineInfo[5];
		int index = -1;
		int x = 0;
		int y = 0;
		for ( int i = 0; i < lines.length; i++ )
		{
			if ( i+total == lineInfo[0] )
			{
				drawFrameCentered( g, 66563, lines[i] ); // 画在光标上
			}
			
			index = (i+total)>=icons.length?-1:icons[i+total];
			if ( index > -1 )
			{
				x = (lines[i][1] + lines[i][3] / 2);
				y = (lines[i][2] + lines[i][4] / 2);
				Game.drawSprite( g, (byte) 2, index, x, y, null );
			}

			if ( text != null && (i+total)<text.length && text[i+total]!=null )
			{
				TextDraw.drawInRect( g, text[i+total], lines[i], true );
			}
		}
	}

	private static int scrollOffset;

	/**
	 * lineInfo holds the cursor at [0], the item count at [1], the visible item count at [2], the
	 * items per row at [4] and the first visible item at [5]. Moves that would go below zero or
	 * past the last item are undone. Moving out of the visible window scrolls it by one row.
	 */
	private static final int navigate( int[] lineInfo )
	{
		int result = 0;
		int oldlineInfo0 = lineInfo[0];
		if ( KeyState.isPressedCode( 1 ) ) // one row up
		{
			lineInfo[0] = lineInfo[0] - lineInfo[4];
			scrollOffset = 60;
			KeyState.resetKeys();
		}
		else if ( KeyState.isPressedCode( 2 ) ) // one row down
		{
			lineInfo[0] = lineInfo[0] + lineInfo[4];
			scrollOffset = 60;
			KeyState.resetKeys();
		}
		else if ( KeyState.isPressedCode( 4 ) ) // one item left
		{
			lineInfo[0] = lineInfo[0] - 1;
			scrollOffset = 60;
			KeyState.resetKeys();
		}
		else if ( KeyState.isPressedCode( 8 ) ) // one item right
		{
			lineInfo[0] = lineInfo[0] + 1;
			scrollOffset = 60;
			KeyState.resetKeys();
		}

		if ( lineInfo[0] < lineInfo[5] )//不在显示范围内
		{
			if ( lineInfo[0] < 0 )
			{
				lineInfo[0] = oldlineInfo0;
			}
			else
			{
				// 改变显示范围 lineInfo[0]a原来是第1行，现在变成是第0行了，显示范围要随即改动
				lineInfo[5] = lineInfo[5]-lineInfo[4];
			}
		}
		else
		{
			// The last visible index is lineInfo[5]+lineInfo[2]-1. Example: start 8 and 8 visible
			// gives 15, so moving to 16 scrolls the start to 8+lineInfo[4].
			if ( lineInfo[0] > (lineInfo[5] + lineInfo[2]) - 1 )
			{
				if ( lineInfo[0] > lineInfo[1] - 1 )
				{
					lineInfo[0] = oldlineInfo0;
				}
				else
				{
					lineInfo[5] = lineInfo[5]+lineInfo[4];
				}
			}
		}

		// Returns -1 or -2 for the two confirm or cancel key codes and 0 otherwise; the cursor
		// movement above has already been applied.
		if(KeyState.isPressedCode(327680))
		{
			result = -1;
			KeyState.resetKeys();
		}
		else if(KeyState.isPressedCode(655360))
		{
			result = -2;
			KeyState.resetKeys();
		}
		return result;
	}

	public static void init()
	{
		logLine( "uidata_n73.bin" );
		
		focusId = -1;
		curSel = -1;
		prevSel = -1;
		for (int i=selStack.length-1;i>=0;--i)
		{
			selStack[i] = -1;
		}

		// Must follow logLine, since the index is built from the tables it loads.
		buildFrameIndex();
	}
	
	public static void loadPics()
	{
		readPicInfo2( "ui_Res.bin" );
	}

	/**
	 * Reads layout data as nested short arrays, each array prefixed by its length. itemTable comes
	 * first, then the four-level frameTable. A read failure only prints, which can leave either
	 * table partly filled or null.
	 */
	private static void logLine( String str )
	{
		try 
		{
			DataInputStream in = Game.openStream( str );
			itemTable = new short[in.readShort()][];
			for (int i=0;i<itemTable.length;++i)
			{
				itemTable[i] = new short[in.readShort()];
				for (int j=0;j<itemTable[i].length;++j)
				{
					itemTable[i][j] = in.readShort();
				}
			}
			frameTable = new short[in.readShort()][][][];
			for (int i=0;i<frameTable.length;++i)
			{
				frameTable[i] = new short[in.readShort()][][];
				for (int j=0;j<frameTable[i].length;++j)
				{
					frameTable[i][j] = new short[in.readShort()][];
					for (int k=0;k<frameTable[i][j].length;++k)
					{
						frameTable[i][j][k] = new short[in.readShort()];
						for (int n=0;n<frameTable[i][j][k].length;++n)
						{
							frameTable[i][j][k][n] = in.readShort();
						}
					}
				}
			}
			in.close();
			in = null;
		} 
		catch (Exception e) 
		{
			System.out.println( "readDataInfo()" );
		}
	}

	public static void readPicInfo2( String str )
	{
		try 
		{
			DataInputStream in = Game.openStream( str );
			// The first count sizes the image array; the second is the number of stored images,
			// each a short slot index followed by an int length and the image bytes. Slots not
			// listed stay null.
			iconImages = new Image[in.readShort()];
			short spriteimages = in.readShort();
			Image img;
			short imageID;
			for (int i=0;i<spriteimages;++i)
			{
				imageID = in.readShort();
				byte[] data = new byte[in.readInt()];
				// read may return fewer bytes than requested, which would leave the tail of data
				// zero.
				in.read( data );
				iconImages[imageID] = img = Image.createImage( data, 0, data.length );
				img = null;
				data = null;
			}
			in.close();
			in = null;
		} 
		catch (Exception e) 
		{
			System.out.println( "readPicInfo()" );
		}
	}
	
	public static int[][] createRects( int ID )
	{
		return (int[][])frameIndex.get(String.valueOf(ID));
	}
	
	private static void buildFrameIndex()
	{
		frameIndex = new Hashtable();
		
		Hashtable table = new Hashtable();
		
		for (int i=0;i<itemTable.length;++i)
		{
			// Only items whose first value is negative are layout rectangles rather than image
			// regions; drawFrame skips these same items when painting.
			if ( itemTable[i][0] < 0 )
			{
				table.put( String.valueOf(i), itemTable[i] );
			}
		}
		
		// If no layout items exist, frameIndex stays empty and createRects returns null for every
		// ID.
		if ( table.size() == 0 )
		{
			return;
		}
		
		for (int i=0;i<frameTable.length;++i)
		{
			for (int j=0;j<frameTable[i].length;++j)
			{
				for (int k=0;k<frameTable[i][j].length;++k)
				{
					Vector indexList = new Vector();

					// Each entry is a triple of item index, x and y. A list shorter than three
					// still gets one pass so its first element is checked, which makes it index
					// n*3+1 and n*3+2 be read; such a list must still hold three shorts if its
					// first entry matches a layout item.
					int loop = frameTable[i][j][k].length/3;
					if ( loop == 0 )
					{
						loop = 1;
					}
					
					for (int n=0;n<loop;++n)
					{
						String objKey = String.valueOf(frameTable[i][j][k][n*3]);
						if ( table.containsKey(objKey) )
						{
							short[] line = (short[])table.get(objKey);
							int index = line[0];
							int w = line[4];
							int h = line[5];
							int x = frameTable[i][j][k][n*3+1];
							int y = frameTable[i][j][k][n*3+2];
							// positions are stored relative to the screen centre
							indexList.addElement(new int[]{index, x-(w>>1)+160, y-(h>>1)+120, w, h});
						}
					}

					if ( indexList.size() == 0 )
					{
						indexList = null;
						continue;
					}
					
					int[][] rect = new int[indexList.size()][5];
					for (int n=0,idx=0;n<rect.length;++n,++idx)
					{
						rect[n] = (int[])indexList.elementAt(idx);
					}
					indexList = null;
					// Keys pack the three frameTable indices as (i<<16)|(j<<8)|k, the same packing
					// drawFrame unpacks. Example: 1,4,6 gives 66566. Each index must stay below
					// 256, and i and j must stay below 256 for the key to decode correctly.
					frameIndex.put( String.valueOf((i<<16)|(j<<8)|(k)), rect );
				}
			}
		}
	}

	public static void drawFrame( Graphics g, int ID, int centerX, int centerY )
	{
		// ID packs frame set, sub-action and frame into three bytes, matching the keys built by
		// buildFrameIndex.
		int id = (ID>>16)&0xff;
		int subAction = (ID>>8)&0xff;
		int frame = (ID>>0)&0xff;
		int x = centerX;
		int y = centerY;
		short[] subFrames = frameTable[id][subAction][frame];
		short yOffset;
		short xOffset;
		short[] subImg;
		int finalTrans;
		int subFrameLen = subFrames.length;
		for (int j=0;j<subFrameLen;)
		{
			int subFrameInfoOffset = subFrames[j++];
			subImg = itemTable[subFrameInfoOffset];
			// Layout entries still occupy three shorts in the frame list, so both offsets are
			// consumed to keep j aligned on the next triple.
			if ( subImg[0] < 0 )
			{
				xOffset = subFrames[j++];
				yOffset = subFrames[j++];
				continue;
			}

			// A sixth value, when present, is the transform passed to drawImageRegion; shorter
			// items draw untransformed.
			if ( subImg.length > 5 )
			{
				finalTrans = subImg[5];				
			}
			else 
			{
				finalTrans = 0;				
			}
			
			xOffset = subFrames[j++];
			yOffset = subFrames[j++];
			if ( iconImages[subImg[0]] == null )
			{
				System.out.println( "UI image=null! subImgID="+subFrameInfoOffset );
				System.out.println( "\tid="+id+"  state="+subAction+"  frameID="+frame );
			}
			// The sub-image is centred on the given point plus its offset; the null image is only
			// logged, not skipped, so the draw call still receives it.
			Game.drawImageRegion( g, iconImages[subImg[0]], subImg[1], subImg[2], subImg[3], subImg[4], x+xOffset - (subImg[3] >> 1), y+yOffset - (subImg[4] >> 1), Graphics.TOP|Graphics.LEFT, finalTrans );
		}
		subFrames = null;
		subImg = null;
	}
	
	private static int[] slotIndex2 = new int[5];
	
	/**
	 * Reuses a shared array with zero size, so the frame is centred exactly on posx,posy.
	 */
	private static void drawFrameAt( Graphics g, int ID, int posx, int posy )
	{
		slotIndex2[1] = posx;
		slotIndex2[2] = posy;
		slotIndex2[3] = 0;
		slotIndex2[4] = 0;
		drawFrameCentered( g, ID, slotIndex2 );
	}

	public static void drawFrameCentered( Graphics g, int ID, int[] rect )
	{
		if(rect==null){
			rect = rect;
		}
		drawFrame( g, ID, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1) );
	}

	public static void drawFrameFull( Graphics g, int ID )
	{
		drawFrameCentered( g, ID, fullScreenRect );
	}
	
	private static int[] getAnchor( int[] rect, int paintType )
	{
		int[] position = new int[2];
		switch ( paintType )
		{
			case Graphics.VCENTER | Graphics.LEFT:
			{
				position[0] = rect[1];
				position[1] = (rect[2] + (rect[4] >> 1));
				break;
			}
			case Graphics.VCENTER | Graphics.RIGHT:
			{
				position[0] = (rect[1] + rect[3]);
				position[1] = (rect[2] + (rect[4] >> 1));
				break;
			}
			case Graphics.HCENTER | Graphics.TOP:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = rect[2];
				break;
			}
			case Graphics.LEFT | Graphics.TOP:
			{
				position[0] = rect[1];
				position[1] = rect[2];
				break;
			}
			case Graphics.RIGHT | Graphics.TOP:
			{
				position[0] = (rect[1] + rect[3]);
				position[1] = rect[2];
				break;
			}
			case Graphics.HCENTER | Graphics.BOTTOM:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = (rect[2] + rect[4]);
				break;
			}
			case Graphics.LEFT | Graphics.BOTTOM:
			{
				position[0] = rect[1];
				position[1] = (rect[2] + rect[4]);
				break;
			}
			case Graphics.RIGHT | Graphics.BOTTOM:
			{
				position[0] = (rect[1] + rect[3]);
				position[1] = (rect[2] + rect[4]);
				break;
			}
			case Graphics.HCENTER | Graphics.VCENTER:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = (rect[2] + (rect[4] >> 1));
				break;
			}
			case Graphics.HCENTER | Graphics.BASELINE:
			{
				position[0] = (rect[1] + (rect[3] >> 1));
				position[1] = (rect[2] + (rect[4] >> 1) + UiTheme.lineSpacing);
				break;
			}
		}
		return position;
	}

	public static void drawText( Graphics g, String str, int[] rect, int type )
	{
		if ( str == null )
		{
			return;
		}

		int[] pos = getAnchor( rect, type );
		g.drawString( str, pos[0], pos[1], type );
	}

	/**
	 * 返回的是文字占用的总高度
	 * */
	public static int drawWrappedText( Graphics g, String str, int lineSpacing, int x, int y, int clipWidth, int clipHeight, int type )
	{
		// Character 38 ('&') marks a forced line break in wrapped text.
		char split = 38;
		String newLine = null;
		int charwidth = 0;
		int xvalue = x;
		int yvalue = y;
		int width = clipWidth;
		int height = 0;
		int charheight = clipHeight;
		int start = 0;
		int mul = 1;
		for ( int j = 0; j < str.length(); j++ )
		{
			charwidth += g.getFont().charWidth( str.charAt( j ) );
			if ( str.charAt( j ) == split ) // 遇到换行符,记住换行符之前的内容,然后重算宽度
			{
				newLine = str.substring( start, j - 1 + 1 );
				start = j + 1;
				charwidth = 0;
			}
			else if ( charwidth > width ) // 超过换行宽度了, 重算,记住当前已经算好的子串内容
			{
				// Stepping back one character puts the overflowing character on the next line; the
				// loop's j++ then revisits it. A single character wider than clipWidth would
				// repeat forever.
				j--;
				newLine = str.substring( start, j + 1 );
				charwidth = 0;
				start = j + 1;
			}
			else if(j==str.length()-1) // 已经到最后一个字符，但是还不到填满一行的宽度，这时暂时把当前剩下的子串，作为一行输出
			{
				newLine = str.substring( start, j + 1 );
				charwidth = 0;
			}
			if ( newLine != null )
			{
				TextDraw.setClipStart(g);
				g.setClip( x, y, clipWidth, clipHeight );
				switch ( type )
				{
					case Graphics.HCENTER | Graphics.TOP:
					{
						xvalue = x + clipWidth / 2;
						// draw the child wrapped text
						g.drawString( newLine, xvalue, yvalue + lineSpacing, type );
						break;
					}
					case Graphics.LEFT | Graphics.TOP:
					{
						// draw the child wrapped text
						g.drawString( newLine, xvalue, yvalue + lineSpacing, type );
						break;
					}
				}
				// Each line advances by the font height plus one pixel; the return value is the
				// total height used.
				yvalue += g.getFont().getHeight() + mul;
				height = yvalue;
				newLine = null;
				TextDraw.setClipEnd(g);
			}
		}
		
		return height-y;
	}

	public static int drawTextIn( Graphics g, String str, int lineSpacing, int[] rect, int type )
	{
		return drawWrappedText( g, str, lineSpacing, rect[1], rect[2], rect[3], rect[4], type );
	}



	public static void setHandler( Hero hero )
	{
		player = hero;
	}

	public static void redraw()
	{
		handleInput( curSel );
	}

	public static void drawStack( Graphics g_paint )
	{
		for (int i=0;i<=selTop;++i)
		{
			drawScreen( g_paint, selStack[i] );
		}
	}

	/**
	 * An id already on the stack truncates the stack back to it; an unseen id is pushed. The stack
	 * holds 15 entries, so a 16th distinct push throws.
	 */
	public static void select( int id )
	{
		boolean found = false;

		for (int i=0;i<=selTop;++i)
		{
			if (selStack[i]==id)
			{
				found = true;
				selTop = i;
				curSel = selStack[selTop];

				if (selTop>0)
				{
					prevSel = selStack[selTop-1];
				}
				else
				{
					prevSel = -1;
				}
				break;
			}
		}
		
		if (!found)
		{
			prevSel = curSel;
			curSel = id;
			selTop++;
			selStack[selTop] = curSel;
		}
		
		runAction( curSel );
	}

	public static void selectPrevious()
	{
		select( prevSel );
	}

	/**
	 * Popping past the bottom leaves curSel at -1 and clamps selTop at -1 so the next push starts
	 * at slot 0.
	 */
	public static void popSelection()
	{
		prevSel = curSel;
		selTop--;

		if (selTop >= 0)
		{
			curSel = selStack[selTop];
		}
		else
		{
			curSel = -1;
			if (selTop<-1)
			{
				selTop = -1;
			}
		}
	}
	
}
