/*
 * Holds one tile map read from map.bin, with three byte layers (base tiles, objects and flags),
 * and draws it through a wrapping offscreen image. loadMap reads the map and only the frame sets
 * it uses, then initBuffers sizes the visible tile span and the buffer. Each render() copies the
 * visible window out of the buffer in up to four clipped pieces, then renderTiles paints animated
 * objects and actors over it. updateViewport writes only newly exposed tile rows and columns into
 * the buffer. Actors are placed on cells through the static tileCounts/tileObjects groups named by
 * negative flag values, which isBlocked also reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
	/**
	 * Occupant count for each of the 123 cell groups; isBlocked treats a count of 5 as full.
	 */
	public static byte[] tileCounts = new byte[123];
	/**
	 * Five occupant slots per group, so 123 * 5 = 615. Entries below 120 are actor slot numbers
	 * and 120 and up are hero indices, so 121 means Game.heroes[1].
	 */
	public static short[] tileObjects = new short[615];
	private short mapWidth;
	private short mapHeight;
	private byte tileW;
	private byte tileH;
	private short pixelWidth;
	private short pixelHeight;
	/**
	 * Each layer holds mapWidth * mapHeight cells in row order, with cell (x, y) at y * mapWidth +
	 * x; baseLayer is read unsigned, and 255 means no tile.
	 */
	private byte[] baseLayer;
	private byte[] objectLayer;
	private byte[] flagLayer;
	private byte attrIndex;
	private short[] groupIds;
	private short[][] groupData;
	/**
	 * Byte pairs. tileSetOffsets maps a base tile value to (entry, frame index), and that entry's
	 * pair in tileSetIndices gives (frame set, frame).
	 */
	private byte[] tileSetIndices;
	private byte[] tileSetOffsets;
	private byte groupCount;
	private byte objectIndex;
	private short[] animGroupIds;
	private short[][] animGroupData;
	/**
	 * Byte pairs (frame set, frame), chosen by the first byte of each animFrames record.
	 */
	private byte[] tileSetIds;
	/**
	 * For each object id, a run of 4-byte records: tileSetIds pair number, frame index, x offset
	 * and y offset.
	 */
	private byte[][] animFrames;
	private byte animGroupCount;
	// Offscreen buffer for pre-rendered map
	public static int bufferWidth;
	public static int bufferHeight;
	public static Graphics bufferGraphics;
	private static Image bufferImage;
	private static int tileStartX;
	private static int tileStartY;
	private static int tileEndX;
	private static int tileEndY;
	/**
	 * Tiles needed to cover the 320x240 screen plus one spare, set by initBuffers.
	 */
	private static byte visibleTilesW;
	private static byte visibleTilesH;
	/**
	 * Holds triples (id, screen x, screen y), so 360 entries allow 120 queued items; deferredQueue
	 * allows 40.
	 */
	private static short[] drawQueue = new short[360];
	  
	  private static short drawQueueSize;
	  
	  private static short[] deferredQueue = new short[120];
	  
	  private static short deferredQueueSize;
	  
	  private void renderTiles(Graphics g, boolean drawActors) {
		    drawQueueSize = 0;
		    deferredQueueSize = 0;
		    int savedStartY = tileStartY;
		    int savedStartX = tileStartX;
		    // The scan reaches 8 tiles past each edge, so objects and actors standing just outside
		    // the view are still queued; screen positions use the saved start and stay relative to
		    // the real view.
		    tileStartY -= 8;
		    tileEndY += 8;
		    tileStartX -= 8;
		    tileEndX += 8;
		    for (int y = tileStartY; y < tileEndY; y++) {
		    	if (y<0) continue;
		    	if (y>= mapHeight) break;
		      int rowIndex = y * mapWidth;
		      for (int x = tileStartX; x < tileEndX; x++) {
		          if (x<0) continue;
		          if (x> mapWidth-1) break;
		    	  int cellIndex = rowIndex + x;
		        short objectVal = objectLayer[cellIndex];
		        if (objectVal != -1 && objectVal > -1)  {
		          int objectScreenX = offsetX + (x - savedStartX) * tileW;
		          int objectScreenY = offsetY + (y - savedStartY) * tileH;
		          // Negative queue ids mark animated map tiles, others are actor ids
		          drawQueue[drawQueueSize++] = (short)-(objectVal + 1);
		          drawQueue[drawQueueSize++] = (short)objectScreenX;
		          drawQueue[drawQueueSize++] = (short)objectScreenY;
		        } 
		        int flagVal = (short)flagLayer[cellIndex];
		        // Negative flag values from -1 to -123 name occupancy group -flag-1, one of the
		        // 123 in tileCounts; -124 to -128 are excluded. For example, flag -3 gives group 2.
		        if (flagVal > -124 && flagVal < 0 && drawActors) {
		          short groupIndex = (short)(-flagVal - 1);
		          for (int j = 0; j < tileCounts[groupIndex]; j++) {
		            Actor actor;
		            short actorIndex = tileObjects[groupIndex * 5 + j];
		            if (actorIndex < 120) {
		              actor = Game.actors[Game.actorSlots[actorIndex]];
		            } else {
		              actor = Game.heroes[actorIndex - 120];
		            } 
		            int actorScreenX = actor.attributes[8] - viewX;
		            int actorScreenY = actor.attributes[9] - viewY;
		            // attributes[4] picks the draw order: 0 paints at once in scan order, 100 goes
		            // to the deferred queue painted last, and any other value joins drawQueue with
		            // the animated tiles.
		            if (actor.attributes[4] == 0) {
		              actor.paint(g, actorScreenX, actorScreenY);
		            } else if (actor.attributes[4] == 100) {
		              deferredQueue[deferredQueueSize++] = actor.attributes[1];
		              deferredQueue[deferredQueueSize++] = (short)actorScreenX;
		              deferredQueue[deferredQueueSize++] = (short)actorScreenY;
		            } else {
		              drawQueue[drawQueueSize++] = actor.attributes[1];
		              drawQueue[drawQueueSize++] = (short)actorScreenX;
		              drawQueue[drawQueueSize++] = (short)actorScreenY;
		            } 
		          } 
		        } 
		      } 
		    } 
		    // Queued items paint after the whole grid scan, so they cover every actor painted
		    // during it; deferred actors follow and end up on top.
		    for (int k = 0; k < drawQueueSize; k += 3) {
		      if (drawQueue[k] < 0) {
		        drawAnimTile(g, drawQueue[k + 1], drawQueue[k + 2], -(drawQueue[k] + 1));
		        continue;
		      } 
		      Actor actor = Game.getActor(drawQueue[k]);
		      if (actor == null)
		        continue; 
		      actor.paint(g, drawQueue[k + 1], drawQueue[k + 2]);
		    } 
		    for (int l = 0; l < deferredQueueSize; l += 3) {
		      Actor actor = Game.getActor(deferredQueue[l]);
		      if (actor == null)
		        continue; 
		      actor.paint(g, deferredQueue[l + 1], deferredQueue[l + 2]);
		    } 
		  }
	  
	  /**
	   * length >> 2 is the record count, so 12 bytes draw 3 pieces, each anchored top-left (20 is
	   * TOP | LEFT) at its own offset from the cell.
	   */
	  private void drawAnimTile(Graphics g, int x, int y, int animId) {
		    int frameCount = animFrames[animId].length >> 2;
		    for (int i = 0; i < frameCount; i++) {
		      int idx = i << 2;
		      byte flip = animFrames[animId][idx++];
		      byte frameIdx = animFrames[animId][idx++];
		      byte offX = animFrames[animId][idx++];
		      byte offY = animFrames[animId][idx++];
		      // The first record byte selects a pair in tileSetIds, so value 3 reads entries 6 and
		      // 7.
		      int tileIdx = flip << 1;
		      byte tileSetIdx = tileSetIds[tileIdx++];
		      byte tileFrame = tileSetIds[tileIdx];
		      tiles[tileSetIdx].drawFrame(g, tileFrame, x + offX, y + offY, 20, frameIdx);
		    } 
		  }
	  
	  /**
	   * Frame sets indexed by id and shared by all maps; loadMap fills only the ones the current
	   * map uses.
	   */
	  public static FrameSet[] tiles;
	  
	  public static byte tileFlag;
	  
	  public static short[] tileSizes;
	  
	  static {
	    tileSizes = new short[tileCounts.length];
	  }
	  
	  public static TileLayer loadMap(int mapId) {
	    try {
	      // Bit set of the frame sets this map needs, 64 to a long: frame set 70 sets bit 6 of
	      // word 1.
	      long[] loadedTiles = new long[Game.frameSetCount / 64 + 1];
	      DataInputStream dis = Game.openStream("map.bin");
	      int[] blockOffsets = new int[dis.readByte() + 1];
	      int i;
	      for (i = 0; i < blockOffsets.length; i++)
	        blockOffsets[i] = dis.readInt(); 
	      int mapCount = dis.readByte();
	      int[] mapOffsets = new int[mapCount + 1];
	      for (i = 0; i < mapOffsets.length; i++)
	        mapOffsets[i] = dis.readInt(); 
	      // Map records follow the offset table, so skipping mapOffsets[mapId] bytes reaches the
	      // requested map.
	      dis.skip(mapOffsets[mapId]);
	      TileLayer map = new TileLayer();
	      // Width and height are read unsigned, from 0 to 255 tiles.
	      map.mapWidth = (short)(dis.readByte() & 0xFF);
	      map.mapHeight = (short)(dis.readByte() & 0xFF);
	      map.tileW = dis.readByte();
	      map.tileH = dis.readByte();
	      map.pixelWidth = (short)(map.mapWidth * map.tileW);
	      map.pixelHeight = (short)(map.mapHeight * map.tileH);
	      map.attrIndex = dis.readByte();
	      map.objectIndex = dis.readByte();
	      map.baseLayer = new byte[map.mapWidth * map.mapHeight];
	      dis.readFully(map.baseLayer);
	      map.objectLayer = new byte[map.mapWidth * map.mapHeight];
	      dis.readFully(map.objectLayer);
	      map.flagLayer = new byte[map.mapWidth * map.mapHeight];
	      dis.readFully(map.flagLayer);
	      // Reading the three layers leaves the stream at mapOffsets[mapId + 1], and skipping the
	      // difference to mapOffsets[mapCount] reaches the attribute section.
	      dis.skip((mapOffsets[mapCount] - mapOffsets[mapId + 1]));
	      int attrCount = dis.readByte() & 0xFF;
	      int[] attrOffsets = new int[attrCount + 1];
	      for (i = 0; i < attrOffsets.length; i++)
	        attrOffsets[i] = dis.readInt(); 
	      // Same layout as the maps: an offset table, then the chosen record, then a skip past the
	      // remaining records.
	      dis.skip(attrOffsets[map.attrIndex]);
	      map.groupCount = dis.readByte();
	      map.groupIds = new short[map.groupCount];
	      map.groupData = new short[map.groupCount][];
	      for (i = 0; i < map.groupCount; i++) {
	        map.groupIds[i] = dis.readShort();
	        // Marks each frame set that the map's groups use, so the last section loads only
	        // those.
	        loadedTiles[(map.groupIds[i] / 64)] |= 1L << (map.groupIds[i] % 64);
	      } 
	      for (i = 0; i < map.groupCount; i++) {
	        int dataLen = dis.readShort();
	        map.groupData[i] = new short[dataLen];
	        for (int j = 0; j < dataLen; j++)
	          map.groupData[i][j] = dis.readShort(); 
	      } 
	      int tileCount = dis.readByte() & 0xFF;
	      map.tileSetIndices = new byte[tileCount << 1];
	      dis.readFully(map.tileSetIndices);
	      int offsetCount = dis.readByte() & 0xFF;
	      map.tileSetOffsets = new byte[offsetCount << 1];
	      dis.readFully(map.tileSetOffsets);
	      dis.skip((attrOffsets[attrCount] - attrOffsets[map.attrIndex + 1]));
	      byte objAttrCount = dis.readByte();
	      int[] objAttrOffsets = new int[objAttrCount + 1];
	      for (i = 0; i < objAttrOffsets.length; i++)
	        objAttrOffsets[i] = dis.readInt(); 
	      dis.skip(objAttrOffsets[map.objectIndex]);
	      map.animGroupCount = dis.readByte();
	      map.animGroupIds = new short[map.animGroupCount];
	      map.animGroupData = new short[map.animGroupCount][];
	      for (i = 0; i < map.animGroupCount; i++) {
	        map.animGroupIds[i] = dis.readShort();
	        loadedTiles[(map.animGroupIds[i] / 64)] |= 1L << (map.animGroupIds[i] % 64);
	      } 
	      for (i = 0; i < map.animGroupCount; i++) {
	        int dataLen = dis.readShort();
	        map.animGroupData[i] = new short[dataLen];
	        for (int j = 0; j < dataLen; j++)
	          map.animGroupData[i][j] = dis.readShort(); 
	      } 
	      // The leading byte is a pair count, so the array is twice that length.
	      map.tileSetIds = new byte[dis.readByte() << 1];
	      dis.readFully(map.tileSetIds);
	      byte animCount = dis.readByte();
	      map.animFrames = new byte[animCount][];
	      for (i = 0; i < animCount; i++) {
	        byte frameCount = dis.readByte();
	        map.animFrames[i] = new byte[frameCount << 2];
	        dis.readFully(map.animFrames[i]);
	      } 
	      dis.skip((objAttrOffsets[objAttrCount] - objAttrOffsets[map.objectIndex + 1]));
	      int[] tileOffsets = new int[Game.frameSetCount + 1];
	      for (i = 0; i < tileOffsets.length; i++)
	        tileOffsets[i] = dis.readInt(); 
	      // Marked frame sets are parsed into the shared tiles array and the others are skipped by
	      // their offset span, leaving their tiles slots as they were. tiles must already hold
	      // frameSetCount entries.
	      for (i = 0; i < Game.frameSetCount; i++) {
	        if ((loadedTiles[i / 64] & 1L << i % 64) != 0L) {
	          tiles[i] = FrameSet.read(dis);
	          continue;
	        } 
	        dis.skip((tileOffsets[i + 1] - tileOffsets[i]));
	      } 
	      dis.close();
	      map.initBuffers();
	      return map;
	    } catch (Exception e) {
	      e.printStackTrace();
	      return null;
	    } 
	  }
	  
	  private void initBuffers() {
	    // Computes ceil(320 / tileW) + 1 columns, so tileW 16 gives 21 and tileW 24 gives 15; rows
	    // are found the same way from 240.
	    visibleTilesW = (byte)(320 / tileW);
	    visibleTilesH = (byte)(240 / tileH);
	    if (320 % tileW != 0)
	      visibleTilesW = (byte)(visibleTilesW + 1); 
	    if (240 % tileH != 0)
	      visibleTilesH = (byte)(visibleTilesH + 1); 
	    visibleTilesW = (byte)(visibleTilesW + 1);
	    visibleTilesH = (byte)(visibleTilesH + 1);
	    // Makes the next render draw the whole view into the buffer.
	    needsRebuild = true;
	    createBuffer();
	  }
	  
	  /**
	   * Divides pixel coordinates down to a cell and returns the value getLayerValue gives for it.
	   */
	  public int getLayerAt(byte layerType, int x, int y) {
	    return getLayerValue(layerType, y / tileW * mapWidth + x / tileH);
	  }
	  
	  /**
	   * Type 0 is base (unsigned), 1 objects and 2 flags (both signed); any other type gives -1,
	   * and index is not range-checked.
	   */
	  public int getLayerValue(byte layerType, int index) {
	    switch (layerType) {
	      case 0:
	        return baseLayer[index] & 0xFF;
	      case 1:
	        return objectLayer[index];
	      case 2:
	        return flagLayer[index];
	    } 
	    return -1;
	  }
	  
	  /**
	   * Converts pixel coordinates to a cell index the same way getLayerAt does, writes the value
	   * and returns the index as a short.
	   */
	  public short setLayerAt(byte layerType, int x, int y, byte value) {
	    int index = y / tileW * mapWidth + x / tileH;
	    writeLayer(layerType, value, index);
	    return (short)index;
	  }
	  
	  /**
	   * Takes tile coordinates, so x 3 and y 2 on a 40-wide map write cell 83.
	   */
	  public short setLayerIndex(byte layerType, int x, int y, byte value) {
	    int index = y * mapWidth + x;
	    writeLayer(layerType, value, index);
	    return (short)index;
	  }
	  
	  public short setLayerByIndex(byte layerType, short index, byte value) {
	    writeLayer(layerType, value, index);
	    return index;
	  }
	  
	  /**
	   * Unknown layer types are ignored.
	   */
	  private void writeLayer(byte layerType, byte value, int index) {
	    switch (layerType) {
	      case 0:
	        baseLayer[index] = value;
	        break;
	      case 1:
	        objectLayer[index] = value;
	        break;
	      case 2:
	        flagLayer[index] = value;
	        break;
	    } 
	  }
	  
	  /**
	   * Positions outside the map and positive flags block. Flags -1 to -123 block when the group
	   * holds 5 occupants or an actor whose attributes[4] is neither 0 nor 100. Zero and the other
	   * flags let movement through.
	   */
	  public boolean isBlocked(int x, int y) {
	    int index = y / tileW * mapWidth + x / tileH;
	    if (x < 0 || y < 0 || x / tileH >= mapWidth || index >= baseLayer.length)
	      return true; 
	    byte tileVal = flagLayer[index];
	    if (tileVal > 0)
	      return true; 
	    if (tileVal <= -1 && -124 < tileVal) {
	      int groupIndex = -tileVal - 1;
	      if (tileCounts[groupIndex] == 5)
	        return true; 
	      Actor actor = null;
	      for (int i = 0; i < tileCounts[groupIndex]; i++) {
	        short actorIndex = tileObjects[groupIndex * 5 + i];
	        if (actorIndex < 120) {
	          actor = Game.actors[Game.actorSlots[actorIndex]];
	        } else {
	          actor = Game.heroes[actorIndex - 120];
	          // A hero with flag 16384 ends the check as passable; a blocking occupant earlier in
	          // the group has already returned true.
	          if (((Hero)actor).hasFlags(16384))
	            return false; 
	        } 
	        if (actor != null && actor.attributes[4] != 0 && actor.attributes[4] != 100)
	          return true; 
	      } 
	    } 
	    return false;
	  }
	  
	  /**
	   * After this call only the size getters still work; render and the layer methods would read
	   * null arrays.
	   */
	  public void releaseData() {
	    baseLayer = null;
	    objectLayer = null;
	    flagLayer = null;
	    groupIds = null;
	    groupData = null;
	    tileSetIndices = null;
	    tileSetOffsets = null;
	    animGroupIds = null;
	    animGroupData = null;
	    tileSetIds = null;
	    animFrames = (byte[][])null;
	  }
	  
	  /**
	   * Camera position and negative sub-tile offsets, saved by render for renderTiles.
	   */
	  private static int viewX;
	  
	  private static int viewY;
	  
	  private static int offsetX;
	  
	  private static int offsetY;
	  
	  public void render(Graphics g, int cameraX, int cameraY, boolean drawActors) {
	    viewX = cameraX;
	    viewY = cameraY;
	    // Tile range and sub-tile offset: cameraX 37 with tileW 16 starts at column 2 with offsetX
	    // -5.
	    tileStartY = cameraY / tileH;
	    tileStartX = cameraX / tileW;
	    tileEndY = tileStartY + visibleTilesH;
	    tileEndX = tileStartX + visibleTilesW;
	    offsetY = -(cameraY % tileH);
	    offsetX = -(cameraX % tileW);
	    // bufX and screenOffsetX are where the screen's left and right edges fall in the wrapping
	    // buffer, and the view is one piece only when the right edge lies further along. With
	    // bufferWidth 336 and cameraX 100 the edges are 100 and 84, so a strip 236 wide from
	    // buffer x 100 and one 84 wide from buffer x 0 are drawn side by side.
	    int bufX = cameraX % bufferWidth;
	    int bufY = cameraY % bufferHeight;
	    int screenOffsetX = (cameraX + 320) % bufferWidth;
	    int screenOffsetY = (cameraY + 240) % bufferHeight;
	    // The flag is cleared after one full redraw, so later renders only copy the buffer.
	    if (needsRebuild) {
	      updateViewport(cameraX, cameraY, needsRebuild);
	      needsRebuild = !needsRebuild;
	    } 
	    // No wrap needs one blit, a wrap on one axis needs two, and a wrap on both needs four, one
	    // per buffer quadrant.
	    if (screenOffsetX > bufX) {
	      if (screenOffsetY > bufY) {
	        drawImageClip(g, bufX, bufY, 320, 240, 0, 0);
	      } else {
	        drawImageClip(g, bufX, bufY, 320, 240 - screenOffsetY, 0, 0);
	        drawImageClip(g, bufX, 0, 320, screenOffsetY, 0, 240 - screenOffsetY);
	      } 
	    } else if (screenOffsetY > bufY) {
	      drawImageClip(g, bufX, bufY, 320 - screenOffsetX, 240, 0, 0);
	      drawImageClip(g, 0, bufY, screenOffsetX, 240, 320 - screenOffsetX, 0);
	    } else {
	      drawImageClip(g, bufX, bufY, 320 - screenOffsetX, 240 - screenOffsetY, 0, 0);
	      drawImageClip(g, bufX, 0, 320 - screenOffsetX, screenOffsetY, 0, 240 - screenOffsetY);
	      drawImageClip(g, 0, bufY, screenOffsetX, 240 - screenOffsetY, 320 - screenOffsetX, 0);
	      drawImageClip(g, 0, 0, screenOffsetX, screenOffsetY, 320 - screenOffsetX, 240 - screenOffsetY);
	    } 
	    // Objects and actors go on after the background copy so they cover it.
	    renderTiles(g, drawActors);
	  }
	  
	  private void createBuffer() {
	    // Leaves room for the screen plus spare tiles: tileW 16 gives a width of 336 and tileW 24
	    // gives 360, while tileH 16 gives a height of 272.
	    int tmpW = (320 % tileW == 0) ? (320 + tileW) : ((320 / tileW + 2) * tileW);
	    int tmpH = (240 % tileH == 0) ? (240 + tileH + tileH) : ((240 / tileH + 2) * tileH);
	    // The image is recreated when either dimension changes. reset() zeroes them so that the
	    // next map rebuilds the buffer.
	    if (tmpW != bufferWidth || tmpH != bufferHeight) {
	      bufferWidth = tmpW;
	      bufferHeight = tmpH;
	      bufferImage = Image.createImage(bufferWidth, bufferHeight);
	      bufferGraphics = bufferImage.getGraphics();
	    } 
	  }
	  
	  /**
	   * Until the next createBuffer, bufferGraphics is null, so drawRegion cannot draw into it.
	   */
	  public void reset() {
	    bufferHeight = bufferWidth = 0;
	    bufferGraphics = null;
	    bufferImage = null;
	  }
	  
	  /**
	   * Tile span last written to the buffer; updateViewport compares it with the new span to find
	   * newly exposed columns and rows.
	   */
	  private static int lastTileX;
	  
	  private static int lastTileEndX;
	  
	  private static int lastTileY;
	  
	  private static int lastTileEndY;
	  
	  private static boolean needsRebuild;
	  
	  /**
	   * When redrawAll is set, the whole view is redrawn. Otherwise only the columns or rows that
	   * entered the view since the last call are drawn into the wrapped buffer.
	   */
	  public void updateViewport(int cameraX, int cameraY, boolean redrawAll) {
	    // endX lies ceil(320 / tileW) columns past startX, and endY lies 240 / tileH + 1 rows past
	    // startY.
	    int startX = cameraX / tileW;
	    int endX = startX + (320 + tileW - 1) / tileW;
	    int startY = cameraY / tileH;
	    int endY = startY + 240 / tileH + 1;
	    if (redrawAll) {
	      drawRegion(startX, startY, endX, endY);
	      lastTileY = startY;
	      lastTileEndX = endX;
	      lastTileEndY = endY;
	      lastTileX = startX;
	    } 
	    if (lastTileX != startX || lastTileEndX != endX) {
	      int drawFrom;
	      int drawTo;
	      // Moving right draws from one past the old end to the new end, and moving left from the
	      // new start to one before the old start. With tileW 16 and an old span of 0 to 20,
	      // camera x 16 gives a span of 1 to 21 and draws column 21.
	      if (lastTileX < startX) {
	        drawFrom = lastTileEndX + 1;
	        drawTo = endX;
	      } else {
	        drawFrom = startX;
	        drawTo = lastTileX - 1;
	      } 
	      drawRegion(drawFrom, startY, drawTo, endY);
	      lastTileX = startX;
	      lastTileEndX = endX;
	    } 
	    if (lastTileY != startY || lastTileEndY != endY) {
	      int drawFrom;
	      int drawTo;
	      if (lastTileY < startY) {
	        drawFrom = lastTileEndY + 1;
	        drawTo = endY;
	      } else {
	        drawFrom = startY;
	        drawTo = lastTileY - 1;
	      } 
	      // Rows use the new column span, so the corner a diagonal move exposes is drawn too.
	      drawRegion(startX, drawFrom, endX, drawTo);
	      lastTileY = startY;
	      lastTileEndY = endY;
	    } 
	  }
	  
	  /**
	   * Both ends are inclusive and are clamped to the map, so spans past the map edges are cut
	   * back.
	   */
	  private void drawRegion(int fromX, int fromY, int toX, int toY) {
	    if (fromX < 0)
	      fromX = 0; 
	    if (fromY < 0)
	      fromY = 0; 
	    if (toX >= mapWidth)
	      toX = mapWidth - 1; 
	    if (toY >= mapHeight)
	      toY = mapHeight - 1; 
	    // Cell positions wrap into the buffer modulo its size: with bufferHeight 272 and tileH 16,
	    // row 17 lands at y 0.
	    int bufY = fromY * tileH % bufferHeight;
	    for (int y = fromY; y <= toY; y++) {
	      int bufX = fromX * tileW % bufferWidth;
	      for (int x = fromX; x <= toX; x++) {
	        int tileIndex = baseLayer[mapWidth * y + x] & 0xFF;
	        // Value 255 draws nothing and leaves the old buffer pixels in place.
	        if (tileIndex != 255) {
	          // Two lookups: base value 3 reads tileSetOffsets[6] and [7] for the entry and frame
	          // index, then entry e reads tileSetIndices[2e] and [2e+1] for the frame set and
	          // frame.
	          int groupIndex = tileSetOffsets[tileIndex << 1] & 0xFF;
	          int frameIndex = tileSetOffsets[(tileIndex << 1) + 1] & 0xFF;
	          tileIndex = groupIndex << 1;
	          groupIndex = tileSetIndices[tileIndex++] & 0xFF;
	          int tileFrame = tileSetIndices[tileIndex] & 0xFF;
	          tiles[groupIndex].drawFrame(bufferGraphics, tileFrame, bufX, bufY, 20, frameIndex);
	        } 
	        bufX += tileW;
	        if (bufX >= bufferWidth)
	          bufX -= bufferWidth; 
	      } 
	      bufY += tileH;
	      if (bufY >= bufferHeight)
	        bufY -= bufferHeight; 
	    } 
	  }
	  
	  /**
	   * Clips to the screen rectangle (anchorX, anchorY, clipW, clipH) and shifts the buffer so
	   * that its point (clipX, clipY) lands on the anchor, then resets the clip to the full
	   * 320x240 screen.
	   */
	  private static void drawImageClip(Graphics g, int clipX, int clipY, int clipW, int clipH, int anchorX, int anchorY) {
	    g.setClip(anchorX, anchorY, clipW, clipH);
	    g.drawImage(bufferImage, anchorX - clipX, anchorY - clipY, 20);
	    g.setClip(0, 0, 320, 240);
	  }
	  
	  public int getPixelWidth() {
	    return pixelWidth;
	  }
	  
	  public int getPixelHeight() {
	    return pixelHeight;
	  }
	  
	  public int getTileWidth() {
	    return tileW;
	  }
	  
	  public int getTileHeight() {
	    return tileH;
	  }
	}
