import java.io.DataInputStream;
import java.io.InputStream;

// Debe contener las capas de tiles de un mapa, para que pueda dibujarlo
public class Layer {
    public Tile tile;
    public byte[] tiles, tileFlags, indexMap;
    public int width, height, unitWidth, unitHeight, loadFlags, depth;

    public Layer(InputStream in,int flags){load(in,flags);}

    public void drawTile(int tile,int XPos,int YPos){
        // Indexes outside the tile array are ignored. A cell value of -1 (0xFF) marks an empty
        // cell, and nothing is drawn for it.
        if (tile<0 || tile>=tiles.length) return;
        byte flags=0;
        if (tiles[tile]!=-1){
            if (tileFlags!=null)flags=tileFlags[tile];
            // The mask turns the signed byte into the unsigned frame number 0..254.
            this.tile.drawFrame(tiles[tile] & 0xFF,XPos,YPos, flags);
        }
    }

    public int valueAt(int pos){
        if (pos<0 || pos>=tiles.length)return -1;
        if (tiles[pos]==-1)return -1;
        // indexMap is only built when the format byte was 0x18. It holds one 4-bit palette index
        // per tile graphic.
        return indexMap[tiles[pos] & 0xFF];
    }


    public void load(InputStream in, int flags){

        byte version;
        try{
            version=(byte) (in.read() & 0xFF);
            if (version!=10 && version!=11) // *** si el primer byte no es la versión, se usa el siguiente
                version=(byte) (in.read() & 0xFF);
            if (version==11){           // *** TILESET Y PALETA
                GameScreen.secondTileset =(byte) in.read();
                // 0xFF marks an unset first tileset or palette, so the first version-11 layer
                // fills both the first and second values.
                if (GameScreen.firstTileset==(byte) 0xFF) GameScreen.firstTileset = GameScreen.secondTileset;
                GameScreen.secondPalette =(byte) in.read();
                if (GameScreen.firstPalette==(byte) 0xFF) GameScreen.firstPalette = GameScreen.secondPalette;
            }
            unitWidth=in.read() & 0xFF;
            unitHeight=in.read() & 0xFF;
            int mapTileCount=in.read() & 0xFF;
            // Counts and sizes are stored as 16-bit little-endian values.
            mapTileCount|=(in.read() & 0xFF)<<8;

            version=(byte) (in.read() & 0xFF);   // *** formato: 0x18, 0x10 o 0x12
            if (version==0x18){ // *** tabla de índices de paleta (2 por byte), seguida del formato de los tiles
                int read=mapTileCount;
                // Each byte packs two indices, low nibble first, so the count is rounded up to
                // even. For example, 5 tiles give 6 entries read from 3 bytes.
                read+=read & 0x01;
                indexMap=new byte[read];
                for (int i=0;i<read;) {
                    byte color=(byte) in.read();
                    indexMap[i++]=(byte) (color & 0x0F);
                    indexMap[i++]=(byte) ((color >> 4) & 0x0F);
                }
                version=(byte) (in.read() & 0xFF);
            }
            width=in.read() & 0xFF;
            width|=(in.read() & 0xFF) << 8;
            height=in.read() & 0xFF;
            height|=(in.read() & 0xFF) << 8;
            tiles=new byte[width*height];
            if (version==0x10) new DataInputStream(in).readFully(tiles);
            else if (version==0x12){ // *** tiles con flags de inversión
                mapTileCount=width*height; // en esta versión es así no más
                new DataInputStream(in).readFully(tiles);
                tileFlags=new byte[mapTileCount];
                for (int i=0;i<mapTileCount;i++){
                    // In format 0x12, bit 7 marks a mirrored tile, and 0xFF stays the empty
                    // marker. For example, 0x85 becomes tile 5 with flag 0x80.
                    if (tiles[i]<0 && tiles[i]!=-1){ // *** Esta de acá tiene el bit 7 encendido
                        tiles[i]&=0x7F;
                        tileFlags[i]=(byte) 0x80; // *** Eso, después de todo, es una inversión 100% horizontal
                    }
                }
            }
        }
        catch(Exception e) { }

        System.gc();
        loadFlags=flags;
    }

    public void copyRegion(int destX,int destY,int fromX,int fromY,int copyWidth,int copyHeight){
        for (int y=0;y<copyHeight;y++)
            for (int x=0;x<copyWidth;x++){
                // Cells are stored row-major at x + y*width, and flags are copied with the same
                // index.
                tiles[destX + x+(destY + y)*width]=tiles[fromX+x+(fromY+y)*width];
                if (tileFlags!=null)tileFlags[destX + x+(destY + y)*width]=tileFlags[fromX+x+(fromY+y)*width];
            }
    }
}
