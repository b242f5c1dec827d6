package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Owns the current map: three tile layers, sprites, NPCs and actors, and the camera. It also
 * holds the progress that saveGame and loadGame persist (gold, lives, stage, quest, visited,
 * flags).
 */
public final class GameMap {
	private int mapCols;//the cols of map
	private int mapRows;// the rows of map
	public int pixelWidth;// mapCols* width
	public int pixelHeight;// mapRows * height
	public int mapId;//current map id
	//camera
	public int cameraX;
	public int cameraY;	
	public int sceneFlag;// selects the entry point the heroes are placed at
	//map layers
	private TileMap objectLayer;// object layer 
	private TileMap groundLayer;// ground layer
	private TileMap eventLayer;// event layer
	private byte[][] groundTiles;// layer data list of ground layer
	private byte[][] objectTiles;// layer data list of object layer
	private byte[][] eventTiles;// layer data list of event layer		 
	private Image mapImage;// the image of map
	private Image[] tileImages;// all elements of map
	public MapArea[] sprites;//all objects of map
    public Npc[] npcs;
	public Actor[] actors;//actors in current map, including hero,state and so on
	//
	public boolean[][] visited = new boolean[32][10]; // store the data if you had visited
	public boolean[] flags = new boolean[28];//the falgs for conditions, when some conditions are complished, the flags are set to true
	public Hero[] heroes; // for swithing
	public int gold = 500;//gold in your pack
	public Quest quest;
	public int lives = 0;//Hero remaining hitpoints 血条
	//
    public int stage;//关卡
	public int introPage;
	public static boolean paused = false;//tip of game pausing
	//
	private GameCanvas canvas;//reference to canvas
	//
	public static int[] tilesets = new int[] {
		  0, 1, 2, 2, 2,
	      2, 2, 3, 3, 3,
	      3, 3, 3, 3, 3,
	      3, 3, 2, 2, 2,
	      2, 2, 2, 4, 4,
	      4, 4, 4, 4, 4, 4, 4};
	//
	private boolean loading;//whether in repaint thread state
	private boolean cameraMoving;//for checking the motion of camera
	public int cameraCurX, cameraCurY;	
	public int cameraTargetX, cameraTargetY;	
	private int shakeTimer;
	private boolean shakeLocked;
	
	/**
	 * constructor
	 * @param canvas
	 * @param heroes
	 */
	public GameMap(GameCanvas canvas, Hero[] heroes) {
		// Slots 0 and 1 of actors are the heroes. An NPC in npcs[k] is mirrored into actors[k +
		// 2].
		sprites = new MapArea[40];//can place 40 sprites
		actors = new Actor[15];//sprite array
		npcs = new Npc[15];
		
		this.canvas = canvas;
		//create user in default map
		//
		actors[0] = heroes[0] = new Hero(0, canvas);
		actors[1] = heroes[1] = new Hero(1, canvas);
		this.heroes = heroes;
		// loadGame fills mapId, so it must run before loadStage(mapId).
		if (loadGame(GameCanvas.loadPending)) {//have saved datas, then read them
			loadStage(mapId);
			// Centering needs the layers and pixel size that loadStage has just built.
			centerCamera(heroes[0].x, heroes[0].y);	
			actors[0] = heroes[0];
			actors[1] = heroes[1];
		} else {//none data, then load a new map and put current players in it
			loadStage(0);
			heroes[0].setPosition(160, 128);
			heroes[1].setPosition(160, 128);
			actors[0] = heroes[0];
			actors[1] = heroes[1];
			centerCamera(heroes[0].x, heroes[0].y);
		}
		if (!GameCanvas.loadPending) {//the beginning argument
			// The dialogue index is introPage, counted past the page shown here. The canvas then
			// switches to state 16 to show it.
			canvas.introBox = new ScrollText(GameData.introPages[introPage++], 20, 60, 200, 0x1EA03C, canvas);
			canvas.changeScene((byte) 16);
		}
		System.out.println("map");	
	}

	
	/**
	 * sort actors according to hero map position
	 */
	private final void sortActorsByY() {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				continue;
			}
			for (int j = i; j < actors.length; j++) {
				if (actors[j] != null && actors[i].y > actors[j].y) {
					Actor temp = actors[i];
					actors[i] = actors[j];
					actors[j] = temp;
				}
			}
		}
	}
	
	/**
	 *  load the map of given id
	 *  initialize three layers, actors,sprites, camera
	 * @param mapid
	 */
	public final void loadStage(int mapid) {
		//repaint 
		canvas.serviceRepaints();	
		//clear input
		GameCanvas.clearKeys();		
		//show loading image
		LoadingScreen.getInstance().setLoading(true);
		startRepaintThread();
		//current map
		this.mapId = mapid;
		//clear whole slot
		clearSprites();
		//clear messages
		GameCanvas.toastQueue.removeAllElements();
		//reset the toast timer and monster spawn counter
		GameCanvas.floatTimer = 0;
		Npc.spawnCount = 0;		
		//
		if (mapid == 0) {
			visited = new boolean[32][10];
		}
		//load the data of given map
		try {
			// tilesets[mapid] picks both the data file suffix and the tile image.
			// loadMapData must come first because it fills the tile arrays the layers are built
			// from.
			loadMapData(mapid, tilesets[mapid]);
			//load the image of given map
			loadMapImage(tilesets[mapid]);					
		} catch (Exception e) {
			e.printStackTrace();
		}			
		//stop this repaint thread
		loading = false;
		//reset hero step counter
		heroes[0].stepCount = 0;
		//add heroes into actor list
		actors[0] = heroes[0];
		actors[1] = heroes[1];		
	}
	
	/**
	 * find the frame of the first weapon-type item on the map
	 * @return
	 */
	public final int findMonsterKind() {
        for (int i = 0; i < npcs.length; ++i) {
            if (npcs[i] != null) {
                int type = npcs[i].npcType;
                if (type == 7 || type == 8 || type == 9 || type == 11 || type == 12) {
                	return Npc.monsterKinds[type];                 
                }
            }
        }
		return -1;	
	}
	/**
	 * to start repaint for map loading
	 */
	private void startRepaintThread() {
		// Set before start so the thread's loop does not see false and exit at once.
		loading = true;
		RepaintThread t = new RepaintThread(this);
		t.start();
	}
	/**
	 * clear all characters in actors and all sprites
	 */
	private void clearSprites() {
		// The counts 15, 40 and 15 match the array sizes made in the constructor.
		for (int i = 0; i < 15; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < 40; i++) {
			sprites[i] = null;
		}
        for (int i = 0; i < 15; ++i) {
            npcs[i] = null;
        }
		System.gc();
	}
	/**
	 *  to load the map image of a given map
	 *  cut it into tiles and rebuild the layers from the tile data
	 */
	private void loadMapImage(int tileset) {
		//destory the memory
		mapImage = null;
		groundLayer = null;
		objectLayer = null;
		eventLayer = null;
		System.gc();
		//create new map image
		mapImage = UiRenderer.loadImage("/map/map_" + tileset + ".png");//the image of map
		// The image is one horizontal strip of 16x16 tiles. For example, a 160 px wide strip gives
		// tiles 0..9, and tile values in the layer data index this strip.
		int count = mapImage.getWidth() >> 4;
		//create tileImages 
		tileImages = new Image[count];
		int x = 0;
		int y = 0;
		int w = 16;
		int h = 16;
		for (int i = 0; i < count; i++) {
			tileImages[i] = null;
			tileImages[i] = Image.createImage(mapImage, x + (i << 4), y, w, h, 0);
		}
		//GROUND
		mapCols = groundTiles[0].length;
		mapRows = groundTiles.length;
		//create objectLayer and groundLayer according to groundTiles and objectTiles
		groundLayer = new TileMap(tileImages, groundTiles, mapCols, mapRows);
		//
		objectLayer = new TileMap(tileImages, objectTiles, mapCols, mapRows);
		//一个放事件数据的层
		eventLayer = new TileMap(null, eventTiles, mapCols, mapRows);
		//
		mapImage = null;
		System.gc();
	}
	/**
	 * center the given position
	 * @param x
	 * @param y
	 */
	public final void centerCamera(int x, int y) {
		//使地图中心与 x, y 作为地图摄像机的参照
		int new_x = x - (240 >> 1);
		int new_y = y - (320 >> 1);
		new_x = new_x < 0 ? 0 : new_x;
		new_y = new_y < 0 ? 0 : new_y;
		new_x = new_x + 240 > pixelWidth ? pixelWidth - 240 : new_x;
		new_y = new_y + 320 > pixelHeight ? pixelHeight - 320 : new_y;
		//
		cameraX = new_x;
		cameraY = new_y;
		// set centered point
		cameraX = new_x;
		cameraY = new_y;
		groundLayer.setOffset(-cameraX, -cameraY);
		objectLayer.setOffset(-cameraX, -cameraY);
	}
	/**
	 * @param g
	 */
	public final void paintMap(Graphics g) {		
		// Paint order: ground, sprites behind the hero, event arrows, actors, sprites in front of
		// the hero, then the object layer on top.
		if (groundLayer != null) {
			groundLayer.drawTiles(g);
		} else {
			System.out.println("layerGround is erro");
		}
		// paint sprites behind the hero
		paintSpritesBelow(g);
		//paint event layer
		paintEventTiles(g);
		//paint actors;
		paintActors(g);
		paintSpritesAbove(g);
		//paint layer2
		if (objectLayer != null) {
			objectLayer.drawTiles(g);
		} else {
			System.out.println("layerObject is erro");
		}		
	}
    /**
     * drop temporary NPCs and rebuild the actor list from heroes and remaining NPCs
     */
    public final void refreshActorSlots() {
        // Drops NPCs of type 7 and above except 10 and 13. It then rebuilds actors with the same
        // k + 2 slot mapping that loadMapData uses.
        for (int i = 0; i < npcs.length; ++i) {
            if (npcs[i] != null) {
                int type = npcs[i].npcType;
                if (type != 10 && type != 13 && type >= 7) {
                    npcs[i] = null;
                }
            }
        }
        //
        for (int i = 0; i < 15; i++) {
            actors[i] = null;
        }
        actors[0] = heroes[0];
        actors[1] = heroes[1];
        for (int i = 0; i < npcs.length; ++i) {
            if (npcs[i] != null) {
                actors[i + 2] = npcs[i];
            }
        }        
    }
	/**
	 * The logic to render objects aligned to map data.
	 * @param g
	 */
	private void paintSpritesBelow(Graphics g) {// the order of paint sprite 
		for (int i = 0; i < sprites.length; i++) {
			MapArea sprite;
			if ((sprite = sprites[i]) == null) {
				continue;
			}
			switch (sprite.objectId) {
			case 5:
			case 6:
			case 7:
			case 32:
				if (sprite.y + sprite.height / 2 < heroes[0].y) {
					sprite.drawMap(g, this);
				}
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
			case 30:
			case 31:
				sprite.drawMap(g, this);
				break;
			default:
				if (sprite.y + sprite.height < heroes[0].y) {
					sprite.drawMap(g, this);
				}
			}
		}
	}
	
	private void paintSpritesAbove(Graphics g) {
		for (int i = 0; i < sprites.length; i++) {
			MapArea sprite;
			if ((sprite = sprites[i]) == null) {
				continue;
			}
			switch (sprite.objectId) {
			case 5:
			case 6:
			case 7:
			case 32:
				if (sprite.y + sprite.height / 2 >= heroes[0].y) {
					sprite.drawMap(g, this);
				}
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
			case 30:
			case 31:
				break;
			default:
				if (sprite.y + sprite.height >= heroes[0].y) {
					sprite.drawMap(g, this);
				}
			}
		}
	}	

	private void paintActors(Graphics g) {
        try {
            for (int i = 0; i < actors.length; ++i) {
                Actor actor = actors[i];
                if (actor != null) {
                    // Animation advances even for invisible actors. An exception skips the
                    // remaining actors for that frame only.
                    actor.advanceFrame();
                    if (actor.visible) {
                        actor.drawRelativeToCamera(g, this);
                    }
                }
            }
        }
        catch (Exception exception) {
            // drawing errors are ignored
        }
        // Items get their body and shadow drawn after all actors.
        for (int i = 0; i < npcs.length; ++i) {
            if (npcs[i] != null) {
                npcs[i].drawBody(g, this);
                npcs[i].drawShadow(g, this);
            }
        }
	}

	public final void update() {
		// While the camera follows a target, it moves before the entities. Otherwise the entities
		// move first and the layer offsets are refreshed from cameraX/Y.
		if (cameraMoving) {
			updateCameraFollow();
			updateEntities();
		} else {
			updateEntities();
			groundLayer.setOffset(-cameraX, -cameraY);
			objectLayer.setOffset(-cameraX, -cameraY);
			eventLayer.setOffset(-cameraX, -cameraY);
		}
		//
		if (shakeTimer > 0) {
			shakeCamera();
		}
	}

	private void updateEntities() {
		heroes[0].updateAction(this, eventLayer);
		heroes[1].updateAction(this, eventLayer);
		sortActorsByY();
	}

	/**
	 * draw the event layer before actor draw
	 * @param g
	 */
	private void paintEventTiles(Graphics g) {
		//determines the border according the camera view and the map size
		int startCol = cameraX >> 4;
		int startRow = cameraY >> 4;
		int endCol = ((startCol + 15 + 1) > mapCols) ? mapCols
				: startCol + 15 + 1;
		int endRow = ((startRow + 20 + 1) > mapRows) ? mapRows
				: startRow + 20 + 1;
		//paint only those within camera range
		g.setColor(0xFF0000);
		int bobOffset = 0;
		for (int tx = startCol; tx < endCol; tx++) {
			for (int ty = startRow; ty < endRow; ty++) {
				int eventType = eventTiles[ty][tx];
				// Inset by 2 px inside the 16 px tile.
				int offsetX = (tx << 4) - cameraX + 2;
				int offsetY = (ty << 4) - cameraY + 2;//the position on the screen
				// Types 1/11 bob down, 2/12 up, 3/13 right and 4/14 left, by 0..2 px with
				// frameCount. Each uses an 11x11 frame at x 0, 11, 22 or 33 of the arrow image.
				switch (eventType) {
				case 1:
				case 11:
					bobOffset = GameCanvas.frameCount % 3;
					UiRenderer.drawClippedImage(g, UiRenderer.arrowImage, offsetX, offsetY + bobOffset, 0,
							0, 11, 11);
					break;	
				case 2:
				case 12:
					bobOffset = GameCanvas.frameCount % 3;
					UiRenderer.drawClippedImage(g, UiRenderer.arrowImage, offsetX, offsetY - bobOffset, 11,
							0, 11, 11);					
					break;
				case 3:
				case 13:
					bobOffset = GameCanvas.frameCount % 3;
					UiRenderer.drawClippedImage(g, UiRenderer.arrowImage, offsetX + bobOffset, offsetY, 22, 0,
							11, 11);					
					break;
				case 4:
				case 14:
					bobOffset = GameCanvas.frameCount % 3;
					UiRenderer.drawClippedImage(g, UiRenderer.arrowImage, offsetX - bobOffset, offsetY, 33, 0,
							11, 11);					
					break;				
				}
			}			
		}
	}	
	
	
	
	/**
	 * reload the map data
	 * clear all data and store the layer data of a given map in layers
	 * @param id
	 */
	private void loadMapData(int id, int tileset) {
		//delete the data
		groundTiles = null;
		objectTiles = null;
		eventTiles = null;
		System.gc();
		//load the given data
		String name = "/map/map_" + id + "_" + tileset + ".promap";
		InputStream is = this.getClass().getResourceAsStream(name);
		//
		DataInputStream dis = new DataInputStream(is);
		try {
			mapCols = dis.readByte();
			mapRows = dis.readByte();
			//the length and width of current map
			pixelWidth = mapCols << 4;
			pixelHeight = mapRows << 4;
			//the data counter
			int tileCount = mapCols * mapRows;//x*y个元素
			groundTiles = new byte[mapRows][mapCols];
			objectTiles = new byte[mapRows][mapCols];
			eventTiles = new byte[mapRows][mapCols];
			//temp data
			byte[] tempData = new byte[tileCount];
			//
			dis.readFully(tempData, 0, tileCount);//save map data to tempData
			for (byte i = 0; i < mapRows; i++) {
				for (byte j = 0; j < mapCols; j++) {
					groundTiles[i][j] = tempData[i * mapCols + j];
				}
			}
			dis.readFully(tempData, 0, tileCount);//save object data to tempData
			//objectTiles has same metadata and memory size
			for (byte i = 0; i < mapRows; i++) {
				for (byte j = 0; j < mapCols; j++) {
					objectTiles[i][j] = tempData[i * mapCols + j];
				}
			}			
			dis.readFully(tempData, 0, tileCount);//save event data to tempData
			//event tiles also place sprites, monsters and hero entry points
			for (byte i = 0; i < mapRows; i++) {
				for (byte j = 0; j < mapCols; j++) {
					eventTiles[i][j] = tempData[i * mapCols + j];

					int eventValue = eventTiles[i][j];
					// 60..99 takes the first free sprite slot. It is dropped when all 40 are used.
					if (eventValue >= 60 && eventValue < 100) {// sprite layer
						boolean placed = false;
						for (int k = 0; k < sprites.length && !placed; ++k) {																					
							if (sprites[k] == null) {
								// new new clip object
								sprites[k] = new MapArea(eventValue, j, i);
								placed = true;
							}
						}
					} else if (eventValue > 19 && eventValue <= 40) {// monster layer
						for (int k = 0; k < npcs.length; ++k) {
							if (npcs[k] == null) {
								npcs[k] = new Npc(eventValue, j, i);
								actors[2 + k] = npcs[k];
								if (npcs[k].npcType == 10) {
									if (visited[mapId][npcs[k].spawnIndex]) {
										npcs[k].setAnimation(1);
									}
								}
								break;
							}
						}
					} else if (eventValue < 20) {// entry point for the heroes
						if (entryTileFor(sceneFlag) != 0
								&& eventValue == entryTileFor(sceneFlag)) {
							// Places the heroes at the tile centre. Tile (3, 5) gives (56, 88).
							int posX = j * 16 + (1 << 3);
							int posY = i * 16 + (1 << 3);
							for (int l = 0; l < heroes.length; ++l) {
								actors[l] =  heroes[l];
								heroes[l].setPosition(posX, posY);
								heroes[l].savePosition();
								setCameraX(posX - 120);
								setCameraY(posY - 160);
							}
						}
					}
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("load map error!@");
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("get map data error");
			}
		}
	}
	/**
	 * @param exitTile
	 * @return
	 */
	public final int entryTileFor(int exitTile) {
		switch (exitTile) {
		case 1:
			return 6;
		case 2:
			return 7;
		case 3:
			return 8;
		case 4:
			return 9;
		case 11:
			return 16;
		case 12:
			return 17;
		case 13:
			return 18;
		case 14:
			return 19;
		}
		return 0;
	}
	public final void setCameraX(int x) {
		cameraX = x;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX > pixelWidth - 240) {
			cameraX = pixelWidth - 240;
		}
	}
	public final void setCameraY(int y) {
		cameraY = y;
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraY > pixelHeight - 320) {
			cameraY = pixelHeight - 320;
		}
	}

	/**
	 * Moves 4 px per axis per update. cameraMoving is cleared on the update that finds both
	 * coordinates on target.
	 */
	private void updateCameraFollow() {//move the camera step by step towards its target
		if (cameraCurX == cameraTargetX && cameraCurY == cameraTargetY) {
			cameraMoving = false;
		} else {
			cameraMoving = true;
			if (cameraCurX < cameraTargetX) {
				cameraCurX += 4;
			} else if (cameraCurX > cameraTargetX) {
				cameraCurX -= 4;	
			}
			if (cameraCurY > cameraTargetY) {
				cameraCurY -= 4;
			} else if (cameraCurY < cameraTargetY) {
				cameraCurY += 4;
			}
		}
		centerCamera(cameraCurX, cameraCurY);
	}

	private void shakeCamera() {
		// While shakeLocked is set, the timer does not count down, so the shake continues.
		if (!shakeLocked) {
			shakeTimer--;
		}
		// Jitters the layers by 1 px for frameCount 0..5. Other frames leave the offsets as they
		// are.
		switch (GameCanvas.frameCount) {
		case 0:
			groundLayer.setOffset(-cameraX + 1, -cameraY);
			objectLayer.setOffset(-cameraX + 1, -cameraY);
			break;
		case 1:
			groundLayer.setOffset(-cameraX, -cameraY);
			objectLayer.setOffset(-cameraX, -cameraY);
			break;
		case 2:
			groundLayer.setOffset(-cameraX - 1, -cameraY);
			objectLayer.setOffset(-cameraX - 1, -cameraY);
			break;
		case 3:
			groundLayer.setOffset(-cameraX, -cameraY - 1);
			objectLayer.setOffset(-cameraX, -cameraY - 1);
			break;
		case 4:
			groundLayer.setOffset(-cameraX, -cameraY);
			objectLayer.setOffset(-cameraX, -cameraY);
			break;
		case 5:
			groundLayer.setOffset(-cameraX, -cameraY + 1);
			objectLayer.setOffset(-cameraX, -cameraY + 1);
		default:
			break;
		}
	}
	/**
	 * save all data to your rms
	 */
	public final void saveGame() {
		RecordStore rs;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			// One store per save slot.
			rs = RecordStore.openRecordStore("fs" + canvas.saveSlot, true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			//database
			dos.writeByte(mapId);//map id
			dos.writeInt(gold);//gold
			dos.writeByte(lives);//hp
			dos.writeByte(stage);			
			if (quest != null) {
				dos.writeBoolean(true);
				dos.writeByte(quest.questId);
				for (int i = 0; i < quest.progress.length; ++i) {
					dos.writeByte(quest.progress[i]);
				}
			} else {
				dos.writeBoolean(false);
			}
			for (int i = 0; i < visited.length; ++i) {
				for (int j = 0; j < visited[i].length; ++j) {
					dos.writeBoolean(visited[i][j]);
				}
			}	
			for (int i = 0; i < flags.length; ++i) {
				dos.writeBoolean(flags[i]);
			}
			byte[] data = baos.toByteArray();
			// The data lives in record 2. RMS ids run from 1, so addRecord yields id 2 only when
			// one record already exists.
			if (rs.getNumRecords() < 2) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(2, data, 0, data.length);
			}
			baos.close();
			dos.close();
			rs.closeRecordStore();
			
		} catch (Exception e) {
			System.out.println("save map rms error");
		}
		//
		for (int i = 0; i < heroes.length; ++i) {
			heroes[i].saveHero();
		}
	}

	/**
	 * Returns false when not continuing, when the store is empty, or on any read error. A record 2
	 * that is absent throws and also gives false. Fields read before the error keep their new
	 * values.
	 */
	private boolean loadGame(boolean continuing) {
		if (!continuing) {
			return false;
		}
		RecordStore rs;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("fs"+ canvas.saveSlot, true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return false;
			}
			byte[] data = rs.getRecord(2);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			//database
			mapId = dis.readByte();
			gold = dis.readInt();
			lives = dis.readByte();
			stage = dis.readByte();			
			boolean hasQuest = dis.readBoolean();
			if (hasQuest) {
				quest = new Quest(dis.readByte(), canvas);
				for (int i = 0; i < quest.progress.length; ++i) {
					quest.progress[i] = dis.readByte();
				}
				quest.refreshProgress();
				quest.checkComplete();
			} else {
				quest = null;
			}
			for (int i = 0; i < visited.length; ++i) {
				for (int j = 0; j < visited[i].length; ++j) {
					visited[i][j] = dis.readBoolean(); 
				}
			}
			for (int i = 0; i < flags.length; ++i) {
				flags[i] = dis.readBoolean();
			}
			bais.close();
			dis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("load map rms error");
			return false;
		}		
		return true;
	}

	public final void addScore(int amount) {
		gold += amount;
	}
	/**
	 * @param m
	 * @return
	 */
	public static final GameCanvas getCanvas(GameMap m) {
		return m.canvas;
	}
	/**
	 * @param m
	 * @return
	 */
	public static final boolean isRepainting(GameMap m) {
		return m.loading;
	}	
}
