package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas principal: subsistema de renderização e ciclo de execução.
 */
public final class GameCanvas extends Canvas implements Runnable, Assets {

    //-- Instance and statics -----------------------------------------
    public static Font font;
    public static final int lineHeight;
    public static boolean paused;
    public static boolean loaded;
    public boolean dirty;
    public static int pageIndex;
    public static int sceneIndex;
    public static int fadeStep;
    public static ItemList world;
    public static Graphics graphics;
    public static BattleSystem menu;
    public int columnCount;
    public static final int[] colorTable;
    public static boolean flagG;
    public static boolean[] flags;
    public static int gold2;
    public Npc[] rewardItems;
    public Equipment[] items;
    public static byte byteL;
    public static byte byteM;
    public static byte byteN;
    public static MenuScreen activeUnit;
    public static boolean cameraMoved;
    public Cursor currentItem;

    public static Role[] roles;
    public static Ability[] abilityTable;
    public static PetSkill[] petSkillTable;
    public static String[] sceneNames;
    public static String[] npcNames;
    public static Drop[] drops;

    public static boolean useBounds;
    public static short[] mapBounds;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int shakeFrames;
    public static MenuScreen cameraTarget;
    public static boolean canEquip;
    
    public static int tileShiftX;
    public static int tileShiftY;
    
    public static boolean useOffscreen;
    public static short[][][] mapLayers;     // mapLayers[camada][linha][coluna]
    public static Image[] tileImages;
    public static byte[] tilesPerRow;
    public static boolean battleEnded;
    public static boolean smallTiles;
    public static int layerCount;
    public static short layerRows[];
    public static short layerCols[];
    public static byte tileW[];
    public static byte tileH[];
    public static byte[] layerFlags;
    
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;      
        
    public static int offscreenWidth;
    public static int offscreenHeight;
    public static int mapRows;
    public static int mapCols;
    public static int cellWidth;
    public static int cellHeight;
    public static int offsetX;
    public static int offsetY;
    
    public static int offscreenRowTiles;
    public static int offscreenColTiles;

    public static int dirtyX1;
    public static int dirtyX2;
    public static int dirtyY1;
    public static int dirtyY2;
    
    public static int isoRows;
    public static int isoCols;
    public static int thirdLayerTileW;
    public static int thirdLayerTileH;
    
        /**
         * All loaders share one header: an unsigned byte N, then N skipped bytes, then an
         * unsigned-short record count. The read order below must match the file field by field.
         */
        private static void loadRoleData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[130]);
        try {
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                in.readByte();
            }

            n = in.readUnsignedShort();
            roles = new Role[n];
            for (int i = 0; i < n; i++) {
                Role role = new Role();
                in.readUTF();
                in.readUTF();
                in.readByte();
                in.readShort();
                role.name = in.readUTF();
                role.title = in.readUTF();
                role.info = in.readUTF();
                role.description = in.readUTF();
                in.readByte();
                role.kind = in.readByte();
                role.text = in.readUTF();
                decodeRoleText(role, 0, role.text);
                in.readInt();
                roles[i] = role;
            }
        } catch (Exception e) {
            // On error the table keeps its full length, with entries after the failing record left
            // null.
            logError("loadRoleData");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ioe) {}
        }
    }

    /**
     * Carrega dados de montarias.
     * Lê os registros do recurso e preenche abilityTable.
     */
    private static void loadMountsData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[137]);
        try {
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                in.readByte();
            }

            n = in.readUnsignedShort();
            abilityTable = new Ability[n];
            for (int i = 0; i < n; i++) {
                Ability ability = new Ability();
                // The byte cast wraps indexes above 127, so record 200 gets index -56.
                ability.index = (byte) i;
                ability.name = in.readUTF();
                ability.description = in.readUTF();
                in.readByte();                   // byte descartado
                ability.level = in.readShort();
                in.readUTF();                    // string descartada
                ability.bonus = in.readShort();
                abilityTable[i] = ability;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError("loadMountsData");
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }
    
        /**
     * Carrega dados de perícias de pets.
     * Lê cinco campos do recurso para cada perícia.
     */
    private static void loadPetTalentData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[133]);
        try {
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                in.readByte();
            }

            n = in.readUnsignedShort();
            petSkillTable = new PetSkill[n];
            for (int i = 0; i < n; i++) {
                PetSkill skill = new PetSkill();
                skill.index = (byte) i;        // índice da perícia
                skill.name = in.readUTF();
                skill.description = in.readUTF();
                in.readByte();                // byte descartado
                in.readByte();                // byte descartado
                in.readByte();                // byte descartado
                skill.effect = in.readUTF();
                skill.power = in.readByte();
                skill.chance = in.readByte();
                in.readByte();                // byte descartado
                petSkillTable[i] = skill;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError("loadPetTalentData");
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }
    
        /**
     * Carrega nomes de cenários.
     * Lê os nomes das cenas e preenche o array sceneNames.
     */
    private static void loadSceneNameData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[127]);
        try {
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                in.readByte();
            }

            n = in.readUnsignedShort();
            sceneNames = new String[n];
            for (int i = 0; i < n; i++) {
                sceneNames[i] = in.readUTF();
                // Each name is followed by one unused byte, so skipping it keeps the next readUTF
                // aligned.
                in.readByte();                         // byte descartado
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError("loadScene_nameData");
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                // saída silenciosa no bloco finally
            }
        }
    }
    
    /**
     * Carregue nomes de npcs por id.
     * Lê strings do recurso e popula npcNames.
     */
    private static void loadNpcNameData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[135]);
        try {
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                in.readByte();
            }

            n = in.readUnsignedShort();
            npcNames = new String[n];
            for (int i = 0; i < n; i++) {
                npcNames[i] = in.readUTF();
            }
        } catch (Exception e) {
            logError("loadNpc_nameData");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }
    
        /**
     * Carrega dados de drop.
     * Lê informações de drop do recurso e popula a tabela drops.
     */
    private static void loadDropData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[129]);
        try {
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                in.readByte(); // byte descartado
            }

            n = in.readUnsignedShort();
            drops = new Drop[n];
            for (int i = 0; i < n; i++) {
                Drop drop = new Drop();
                in.readUTF();                            // string descartada
                drop.type = in.readByte();
                drop.rate = in.readByte();
                drop.itemName = in.readUTF();
                drop.count = in.readByte();
                drops[i] = drop;
            }
        } catch (Exception e) {
            logError("loadDropData");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ioe) {
                // ignorado
            }
        }
    }

        
       /**
        * Only the position and the followed object are reset. The target point and shake stay as
        * they are.
        */
       private static void clearCameraState() {

        cameraX = cameraY = 0;
        cameraTarget = null;

    }

    public static void setCameraTarget(MenuScreen obj, boolean instant) {
        cameraTarget = obj;
        // An instant move also forces drawMap to redraw the whole buffer and sets canEquip at
        // once.
        battleEnded = instant;
        canEquip = instant;
        updateCamera(instant);
    }

    private static void updateCamera(boolean snap) {
        
        if (cameraTarget != null) {
            targetX = cameraTarget.x;
            targetY = cameraTarget.y;
        }
        
        // Subtracting half the 320x240 screen centres the target.
        int newX = targetX - 160;
        int minX = useBounds ? mapBounds[0] : 0;
        // Without bounds, the limits keep the screen inside the map's pixel size (offsetX by
        // offsetY).
        int maxX = useBounds ? mapBounds[2] : offsetX - 320;
        if (newX < minX) newX = minX;
        else if (newX >= maxX) newX = maxX - 1;

        int newY = targetY - 120;
        minX = useBounds ? mapBounds[1] : 0;
        maxX = useBounds ? mapBounds[3] : offsetY - 240;
        if (newY < minX) newY = minX;
        else if (newY >= maxX && (newY = maxX - 1) < 0) newY = 0;

        
        // Shake alternates cameraY by +4 and -4 per frame. In snap mode the change is overwritten
        // by newY below.
        if (shakeFrames > 0) {
            cameraY += (shakeFrames % 2) == 1 ? 4 : -4;
            shakeFrames--;
        }
        
        if (snap) {
            cameraX = newX;
            cameraY = newY;
            // The target is re-derived from the clamped position, so later updates without a
            // cameraTarget start from a reachable point.
            targetX = cameraX + 160;
            targetY = cameraY + 120;
        } else {
            int dx = newX - cameraX;
            int dy = newY - cameraY;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);

            // limita o passo da câmera a 30 pixels no eixo dominante
            if (adx > ady) {
                if (adx > 30) {
                    // The slope is kept in 8.8 fixed point so the minor axis scales with the
                    // clamped major axis. For dx=100 and dy=50, factor = 128, dx becomes 30 and dy
                    // = 30*128>>8 = 15.
                    int factor = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = (dx * factor) >> 8;
                }
            } else if (adx < ady) {
                if (ady > 30) {
                    int factor = (dx << 8) / dy;
                    dy = dy > 0 ? 30 : -30;
                    dx = (dy * factor) >> 8;
                }
            }
            // The camera moves half the remaining (limited) gap each call, so at most 15 pixels on
            // the dominant axis. Integer division means a 1-pixel gap gives a step of 0.
            cameraX += dx / 2;
            cameraY += dy / 2;
        }

        // canEquip is set once the camera's x falls within one 4-pixel bucket of its goal.
        // Vertical distance plays no part.
        if ((newX >> 2) == (cameraX >> 2) ||
            ((newX >> 2) - 1) == (cameraX >> 2) ||
             (newX >> 2) == ((cameraX >> 2) - 1)) {
            canEquip = true;
        }
    }
    
    /**
     * Keeps tileImages and layerFlags, so loadMapImages will not reload while tileImages is set.
     */
    private static void clearMapData() { 
        tilesPerRow = null;
        layerRows = layerCols = null;
        tileW= tileH = null;
        mapLayers= null;
    }

    private static void loadMapData(int mapId) {
        DataInputStream dis = null ;
        try {
            dis = openSoundStream(ResourcePaths.assetPaths[140], mapId );
            layerCount = dis.readUnsignedByte();

            layerFlags = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileW= new byte[layerCount];
            tileH = new byte[layerCount];

            mapLayers = new short[layerCount][][];
            
            for (int layer = 0; layer < layerCount; layer++) {
                layerFlags[layer] = dis.readByte();
                layerCols[layer] = dis.readShort();
                layerRows[layer] = dis.readShort();
                tileW[layer] = dis.readByte();
                tileH[layer] = dis.readByte();
                // Rows are stored as [row][col], although the file gives the column count first.
                mapLayers[layer] = new short[layerRows[layer]][layerCols[layer]];
                // a última camada é gravada com um byte por célula
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerRows[layer]; ++row) {
                        for (int col = 0; col < layerCols[layer]; ++col) {
                            // readByte is signed, so cells of the last layer range from -128 to
                            // 127.
                            mapLayers[layer][row][col] = (short)dis.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; ++row) {
                        for (int col = 0; col < layerCols[layer]; ++col) {
                            mapLayers[layer][row][col] = dis.readShort();
                        }
                    }
                }
            }
            
        } catch (Exception e) {
           // On failure the arrays stay allocated and partly filled, and no stack trace is
           // printed.
           logError( "plfd");
        } finally {
            try {
                if( dis != null ) dis.close();
            }catch (IOException ioe){}
        }
    }
    
    private static void loadMapImages(boolean fromStream) {
        int i;
        int A;
                
        if (tileImages == null) {
            // Images load only while tileImages is null. releaseMapData sets it to null to force a
            // reload. fadeStep selects the row of ResourceNames.pairs.
            tileImages = new Image[ResourceNames.pairs[fadeStep].length];                
            tilesPerRow = new byte[tileImages.length];
            
            for (i = 0; i < tileImages.length; i++) {
                try {
                    A = ResourceNames.pairs[fadeStep][i];
                    // Only adjacent equal ids share one Image instance.
                    if (i > 0 && ResourceNames.pairs[fadeStep][i - 1] == A) {
                        tileImages[i] = tileImages[i - 1];
                    } else if( fromStream ){
                    DataInputStream dis = null;
                    try {
                        byte[] tmp;
                        dis = openSoundStream(ResourcePaths.assetPaths[144], A);
                        // The stream holds an unsigned-short length followed by the image bytes,
                        // so each image is at most 65535 bytes.
                        tmp = new byte[dis.readUnsignedShort()];
                        dis.read(tmp);
                        tileImages[i] = Image.createImage(tmp, 0, tmp.length);
                    } catch (Exception e) {
                    } finally {
                        try {
                            if( dis != null )
                                dis.close();
                        } catch (IOException ioe) {}
                    }                    
                    } else if( (fadeStep >= 43 && fadeStep <= 47) || fadeStep == 50 || fadeStep == 51
                                || fadeStep == 53 || fadeStep == 59 || fadeStep == 62  || fadeStep == 68 ) {
                        // These fadeStep values load the file through invertImage, and only when
                        // fromStream is false.
                        tileImages[i] = invertImage( Image.createImage( "/" + ResourceNames.mapImageFiles[A] ) );
                    } else {
                        tileImages[i] = Image.createImage( "/" + ResourceNames.mapImageFiles[A] );
                    }
                } catch (IOException e) {
                    logError("!!! /" + ResourceNames.mapImageFiles[ResourceNames.pairs[fadeStep][i]]);
                }
                // Image i is split by tile width i, so image and layer indexes must line up.
                tilesPerRow[i] = (byte)(tileImages[i].getWidth() / tileW[i]); 
            }
        }
    }

    private static void initMapLayout() {
        // smallTiles comes from the last layer's flag. initMapLayout needs at least three layers,
        // because layer 2 is read below.
        smallTiles = layerFlags[layerCount - 1] == 1;
        
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        cellWidth = tileW[0];
        cellHeight = tileH[0];
        offsetX = mapCols * cellWidth;
        offsetY = mapRows * cellHeight;

        isoRows = layerRows[2];
        isoCols = layerCols[2];
        thirdLayerTileW = tileW[2];
        thirdLayerTileH = tileH[2];
                
        // The buffer is the screen size plus its remainder, rounded down to whole tiles, plus one
        // spare tile. With cellWidth 16, 320 becomes 336 (21 columns). With cellWidth 24, 320 + 8
        // = 328 becomes 312 + 24 = 336.
        offscreenWidth = 320 + 320 % cellWidth;
        offscreenWidth = (offscreenWidth / cellWidth) * cellWidth + cellWidth;
        offscreenHeight = 240 + 240 % cellHeight;
        offscreenHeight = (offscreenHeight / cellHeight) * cellHeight + cellHeight;
        offscreenRowTiles = offscreenHeight / cellHeight;
        offscreenColTiles = offscreenWidth / cellWidth;

        if (useOffscreen) {
            offscreenImage = Image.createImage( offscreenWidth, offscreenHeight );
            offscreenGraphics = offscreenImage.getGraphics();
        }
        
        loadMapImages( true );
        
        // The shifts stand in for multiplying and dividing by the tile size. They match cellWidth
        // and cellHeight only when tiles are 16 wide and 16 high, or 8 high for smallTiles.
        if( smallTiles ){
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;            
        }
        
        battleEnded = true;
        
    }
    
    /**
     * Unlike clearMapData, this also drops images and the offscreen buffer, so initMapLayout must
     * run before drawing with useOffscreen.
     */
    private static void releaseMapData() {
        mapLayers = null;
        tileImages = null;
        layerRows = layerCols = null;
        tileW = tileH = null;
        offscreenImage = null;
        offscreenGraphics = null;
        System.gc();
    }

    private static void drawMap( Graphics g ) {
        
        if( tileImages == null ){
            return;
        }
        

        int tileX1, tileY1, tileX2, tileY2, tmpX, tmpY;
        int clipW, clipH;
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        tmpX = cameraX;
        tmpY = cameraY;
        // A camera coordinate of -1 is drawn as 0.
        if(( tmpY ) == -1 ) tmpY = 0;
        if(( tmpX ) == -1 ) tmpX = 0;
        

        // Tile ranges are inclusive. The far edge uses camera + screen size so that partly visible
        // tiles are included.
        tileX1 =  tmpX >> tileShiftX;
        tileX2 = ( tmpX + 320 ) >> tileShiftX;
        tileY1 = tmpY / cellHeight;
        tileY2 = ( tmpY + 240 ) >> tileShiftY;
                
        if( tileY1 < 0 ) tileY1 = 0;
        if( tileY2 >= mapRows ) tileY2 = mapRows - 1;
        if( tileX1 < 0 ) tileX1 = 0;
        if( tileX2 >= mapCols ) tileX2 = mapCols - 1;

        if( useOffscreen ){
            // battleEnded works as a full-redraw flag. It is set by initMapLayout and by
            // setCameraTarget with instant true.
            if ( battleEnded ){
                dirtyX1 = tileX1;
                dirtyX2 = tileX2;
                dirtyY1 = tileY1;
                dirtyY2 = tileY2;
                drawTiles( offscreenGraphics, dirtyX1, dirtyY1, dirtyX2, dirtyY2, true, 0, 0 );
                battleEnded = false;
            } else {
                
                // Only the strip between the old and new range is drawn. A jump larger than the
                // buffer should go through a full redraw.
                if( tileX1 != dirtyX1 || tileX2 != dirtyX2 ){

                    if( tileX2 > dirtyX2 ){
                        // Column strips are drawn over the new row range, and row strips then over
                        // the new column range, so the corner is covered.
                        drawTiles( offscreenGraphics, dirtyX2 + 1, tileY1, tileX2, tileY2, true, 0, 0 );
                    } else {
                        drawTiles( offscreenGraphics, tileX1, tileY1, dirtyX1 - 1, tileY2, true, 0, 0 );
                    }
                    dirtyX1 = tileX1;
                    dirtyX2 = tileX2;
                }
                
                if( tileY1 != dirtyY1 || tileY2 != dirtyY2 ){

                    if( tileY2 > dirtyY2 ){
                        drawTiles( offscreenGraphics, tileX1, dirtyY2 + 1, tileX2, tileY2, true, 0, 0 );
                    } else {
                        drawTiles( offscreenGraphics, tileX1, tileY1, tileX2, dirtyY1 - 1, true, 0, 0 );
                    }
                    dirtyY1 = tileY1;
                    dirtyY2 = tileY2;
                }
            }

            // o buffer fora da tela é circular: copia em até quatro pedaços
            int cX1, cY1, cX2, cY2;
            
            // The offscreen image is a ring buffer: world pixel x sits at column x %
            // offscreenWidth, matching tile j being drawn at (j % offscreenColTiles) * cellWidth.
            // For example, with offscreenWidth 336 and cameraX 400, cX1 = 64 and cX2 = 720 % 336 =
            // 48, so the view wraps horizontally.
            cX1 = tmpX % offscreenWidth;
            cY1 = tmpY % offscreenHeight;
            cX2 = ( tmpX + 320 ) % offscreenWidth;
            cY2 = ( tmpY + 240 ) % offscreenHeight;

            // cX2 > cX1 means the 320-pixel view does not cross the buffer's right edge, so one
            // horizontal piece is enough. Otherwise the left part comes from cX1 to the buffer end
            // and the rest from column 0.
            if ( cX2 > cX1 ) {
                if ( cY2 > cY1 ) {
                    g.drawRegion( offscreenImage, cX1, cY1, 320, 240, Sprite.TRANS_NONE, 0, 0, 0 );
                } else {
                    // When the view wraps vertically, 240 - cY2 equals offscreenHeight - cY1. The
                    // first piece runs from cY1 to the bottom of the buffer, and rows 0..cY2 are
                    // placed below it on screen.
                    g.drawRegion( offscreenImage, cX1, cY1, 320, 240 - cY2, Sprite.TRANS_NONE, 0, 0, 0 );
                    g.drawRegion( offscreenImage, cX1, 0, 320, cY2, Sprite.TRANS_NONE, 0, 240 - cY2, 0 );
                }
            } else {
                if ( cY2 > cY1 ) {
                    g.drawRegion( offscreenImage, cX1, cY1, 320 - cX2, 240, Sprite.TRANS_NONE, 0, 0, 0 );
                    g.drawRegion( offscreenImage, 0, cY1, cX2, 240, Sprite.TRANS_NONE, 320 - cX2, 0, 0 );
                } else {
                    g.drawRegion( offscreenImage, cX1, cY1, 320 - cX2, 240 - cY2, Sprite.TRANS_NONE, 0, 0, 0 );
                    g.drawRegion( offscreenImage, cX1, 0, 320 - cX2, cY2, Sprite.TRANS_NONE, 0, 240 - cY2, 0 );
                    g.drawRegion( offscreenImage, 0, cY1, cX2, 240 - cY2, Sprite.TRANS_NONE, 320 - cX2, 0, 0 );
                    g.drawRegion( offscreenImage, 0, 0, cX2, cY2, Sprite.TRANS_NONE, 320 - cX2, 240 - cY2, 0 );
                }
            }
        } else {
            drawTiles( g, tileX1, tileY1, tileX2, tileY2, false, tmpX, tmpY );
        }
        
        // Restores a clip starting at 0,0 with the width and height read on entry.
        g.setClip( 0, 0, clipW, clipH );
    }

    // Cada célula: 12 bits baixos = índice do tile + 1, 4 bits altos = transformação.
    private static void drawTiles( Graphics g, int mX1, int mY1, int mX2, int mY2, boolean clamp, int dOX, int dOY ) {
        
        int i, j;
        int id, tx, ty, flip;
        short cell;
        int dw, dh;
        dw = cellWidth;
        dh = cellHeight;
        
        if( clamp ){
            for (i = mY1; i <= mY2; i++) {
                for (j = mX1; j <= mX2; j++) {
                    // Camada 0
                    cell = mapLayers[0][i][j];
                    // For example, cell 0x2005 gives id 4 and transform 2 (Sprite.TRANS_MIRROR). A
                    // low value of 0 gives id -1, which is skipped. cX and cY are computed before
                    // that check but are only used when id >= 0.
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;
                    // In ring mode the tile is placed at its wrapped slot in the buffer, not
                    // relative to the camera.
                    tx = j % offscreenColTiles;
                    ty = i % offscreenRowTiles;
                    tx = tx << tileShiftX;
                    ty = ty << tileShiftY;
                    int cX, cY;
                    cX = id % tilesPerRow[0];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[0];
                    cY = cY << tileShiftY;
                    if (id >= 0) {
                        g.drawRegion(tileImages[0], cX, cY, dw, dh, flip, tx, ty, 0 );
                    }
                    // camada 1
                    cell = mapLayers[1][i][j];
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;
                    tx = j % offscreenColTiles;
                    ty = i % offscreenRowTiles;
                    tx = tx << tileShiftX;
                    ty = ty << tileShiftY;
                    cX = id % tilesPerRow[1];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[1];
                    cY = cY << tileShiftY;
                    if( id >= 0 ) g.drawRegion( tileImages[1], cX, cY, dw, dh, flip, tx, ty, 0 );
                }
            }
        } else {
        
            for (i = mY1; i <= mY2; i++) {
                for (j = mX1; j <= mX2; j++) {
                    // Camada 0
                    cell = mapLayers[0][i][j];
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;

                    // In direct mode the position is relative to the camera offset passed in.
                    tx = j * cellWidth - dOX;
                    ty = i * cellHeight - dOY;
                    int cX, cY;
                    cX = id % tilesPerRow[0];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[0];
                    cY = cY << tileShiftY;
                    if (id >= 0) {
                        g.drawRegion(tileImages[0], cX, cY, dw, dh, flip, tx, ty, 0 );
                    }
                    // camada 1
                    cell = mapLayers[1][i][j];
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;
                    tx = (j << tileShiftX) - dOX;
                    ty = (i << tileShiftY) - dOY;
                    cX = id % tilesPerRow[1];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[1];
                    cY = cY << tileShiftY;
                    if( id >= 0 ) g.drawRegion( tileImages[1], cX, cY, dw, dh, flip, tx, ty, 0 );
                }
            }
       }
       
    }
 
}
