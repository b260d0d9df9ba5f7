import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Objetos de este tipo sirven para cargar una imagen, que puede reasignar el tamaño o forma de cada tile a demanda
public class Tile {
    public byte[] codeData;            //código de cada frame
    public short[] frameOffsets;       //offset del código de cada frame
    public short[][] frames;           //tira replazadora para cada frame (bloques de 2 bytes)
    public short[] colors;       //frame seleccionado
    public byte[] nibbles;             //tabla de grupos de 4 bits (2 por byte leído)


    public long flags;
    public int
    baseWidth,               //ancho original para todos los frames
    baseHeight,              //alto original para todos los frames
    dataLength,              //longitud de los datos locales o compactados
    bitShift,
    indexMask;
    public byte[] cellSizes;           //tamaños de las celdas que conforman la animacion (2 bytes por celda)
    public int cellCount;              //cantidad de celdas
    public byte[] cellRecords;         //celda de cada frame
    public int recordCount;            //cantidad de registros de celda
    public byte[] frameBounds;         //tamaño en pixeles de cada frame
    public short[] frameStart;         //index de la primera celda de cada frame
    public byte[] frameSpans;          //cantidad de celdas de cada frame
    public byte[] animRecords;     //registros que definen cada animacion
    public int animCount;          //cantidad de registros de animaciones
    public short[] animStart;      //index de cada animación
    public byte[] animLength;      //longitud de cada animacion
    public int frameCount;         //cantidad de frames
    public static DirectGraphics directGraphics;
    public static Graphics graphics;
    public static int drawWidth, drawHeight;

    public static short[] decodeBuffer;

    public Tile (){
        // The decode buffer is shared by all instances and allocated once, so no decoded frame or
        // cell may exceed 465 pixels.
        if (decodeBuffer==null)decodeBuffer=new short[465];
    }

    public void load(InputStream in){
        try{
            flags=in.read() & 0xFF;
            flags|=(in.read() & 0xFF) << 8;
            flags|=(in.read() & 0xFF) << 16;
            flags|=(in.read() & 0xFF) << 24;
            loadHeader(in);
            // 0x200|0xA00 equals 0xA00, so this tests bits 0x200 or 0x800. frameBounds holds a
            // width and height byte per frame.
            if ((flags & (0x200 | 0xA00))!=0){
                loadFrameBounds(in);
                frameCount=frameBounds.length >> 1;
            }
            if ((flags & 0x10)!=0){
                frameOffsets=new short[frameCount];
                for (int i=0;i<frameCount;i++){
                    frameOffsets[i]=(short)(in.read() & 0xFF);
                    frameOffsets[i]|=(short)((in.read() & 0xFF) << 8);
                }
            }
            if ((flags & 0x40000)!=0)loadCompressed(in);
            // The nibble table is present only when the next byte is 24. The test consumes that
            // byte either way.
            if ((flags & 0x80000)!=0 && in.read()==24){
                int m=frameCount;
                m+=m & 1;
                nibbles=new byte[m];
                int index=0;
                while (index<m){
                    int read=in.read();
                    nibbles[index++]=(byte)(read & 0x0F);
                    nibbles[index++]=(byte)((read>>4) & 0x0F);
                }
            }
            setFrame(0);
        }catch(Exception e){}
        System.gc();
    }

    public void loadHeader(InputStream in){
        try{
            // When 0x40000 or 0xA00 is set, size and frame count are not in the header and come
            // from the later blocks.
            if ((flags & (0x40000 | 0xA00))==0){
                baseWidth=in.read() & 0xFF;  //1 byte
                baseHeight=in.read() & 0xFF; //1 byte
                frameCount=in.read() & 0xFF;    //1 byte
            }
            if ((flags & (0x8 | 0x10 | 0x40000))!=0){
                bitShift=in.read() & 0xFF; //1 byte
            }
            dataLength=in.read() &0xFF; //2 bytes
            dataLength|=(in.read() &0xFF)<<8;
            // Only the low bitShift bits of a code byte index the colour table. For example,
            // bitShift 4 gives mask 0x0F, and bitShift 0 gives mask 0.
            indexMask=(255 >> (8-bitShift));
            //carga los datos de los frames
            int rows = in.read() & 0XFF; //1byte
            // Each row is a colour table of 16-bit little-endian entries, and setFrame selects the
            // row used by decodeFrame.
            frames=new short[rows][];
            int columns=in.read() & 0XFF; //1byte
            for(int i=0;i<rows;i++){
                frames[i]=new short[columns];
                for (int j=0;j<columns;j++){
                    frames[i][j]=(short)(in.read() & 0xFF);
                    frames[i][j]|=(short)((in.read() & 0xFF) << 8);
                }
            }
            // With flag 4 set, codeData is not read from this stream.
            if ((flags & 4)==0){
                codeData=new byte[dataLength];
                new DataInputStream(in).readFully(codeData);
            }
        }catch(Exception e){ }
        System.gc();
    }

    public void loadFrameBounds(InputStream in){
        try{
            int size=(in.read() & 0xFF);
            size|=(in.read() & 0xFF) << 8;
            frameBounds=new byte[size << 1];
            frameStart=new short[size];
            frameSpans=new byte[size];
            new DataInputStream(in).readFully(frameBounds);
            // The animation block follows only when 0x800 is set.
            if ((flags & 0x800)==0)return;
            int anims=in.read() & 0xFF;
            int total=0;
            animStart=new short[anims];
            animLength=new byte[anims];
            for (int i=0;i<anims;i++){
                animStart[i]=(short)total;
                // Starts are running sums of lengths. For example, lengths 3,2,4 give starts
                // 0,3,5.
                total+=animLength[i]=(byte)((in.read() & 0xFF));
            }
            int tics=in.read() & 0XFF;
            int records=in.read() & 0XFF;
            records|=(in.read() & 0XFF) << 8;
            animRecords=new byte[5*(total=(records+1))];
            animCount=total;
            for (int i=0;i<records;i++){
                new DataInputStream(in).readFully(animRecords,i*5,5);
                int value=(animRecords[i*5+1] & 0XF8) & ~0xC0;
                value=(value >> 3) & 7;
                if ((value & 4)!=0)in.read();
                if ((value & 2)!=0)in.read();
                if ((value & 1)!=0)in.read();
            }
        }catch(Exception e){ }
        System.gc();
    }

    public void loadCompressed(InputStream in){
        try{
            frameCount=(in.read() & 0xFF);
            frameCount|=(in.read() & 0xFF) << 8;
            frameOffsets=new short[frameCount];
            for (int i=0;i<frameCount;i++){
                frameOffsets[i]=(short)(in.read() & 0xFF);
                frameOffsets[i]|=(short)((in.read() & 0xFF) << 8);
            }
        }catch(Exception e){ }
        try{
            short length=(short)(in.read() & 0xFF);
            length|=(short)((in.read() & 0xFF) << 8);
            // Each cell size is 2 bytes (width, height). Each cell record is 4 bytes: id low byte,
            // 5 id bits plus flip bits, signed x offset, signed y offset.
            cellSizes=new byte[length << 1];
            cellCount=length;
            new DataInputStream(in).readFully(cellSizes);
            length=(short)(in.read() & 0xFF);
            length|=(short)((in.read() & 0xFF) << 8);
            cellRecords=new byte[length << 2];
            recordCount=length;
            new DataInputStream(in).readFully(cellRecords);
            length=(short)(in.read() & 0xFF);
            length|=(short)((in.read() & 0xFF) << 8);
            frameCount=length;
            short total=0;
            frameBounds=new byte[length << 1];
            frameStart=new short[length];
            frameSpans=new byte[length];
            new DataInputStream(in).readFully(frameSpans);
            for(int i=0;i<length;i++){
                short tile=0;
                int width=0;
                int height=0;
                int id;

                id=frameSpans[i];
                frameStart[i]=total;
                if(id>0){
                    tile=(short)(cellRecords[total << 2] & 0XFF);
                    width=cellRecords[(total << 2)+1]&0X1F;
                    // A cell id has 13 bits. For example, bytes 0x34,0x02 give id 0x234.
                    tile|=(short)(width << 8);
                    width=cellRecords[(total << 2)+2];
                    height=cellRecords[(total << 2)+3];
                    // The frame size is the largest offset+size over its cells, and "tile" holds
                    // the width here. For example, cells at x 0 width 8 and x 6 width 4 give width
                    // 10.
                    int posY=height + cellSizes[(tile << 1)+1];
                    tile=(short)(width + cellSizes[tile << 1]);
                    for(int j=1;j<id;j++){
                        width=cellRecords[((total+j) << 2)] & 0XFF;
                        width|=(cellRecords[((total+j) << 2)+1]&0X1F) << 8;
                        height=cellRecords[((total+j) << 2)+3] + cellSizes[(width << 1)+1];
                        width=cellRecords[((total+j) << 2)+2] + cellSizes[width << 1];
                        if(tile<width)
                            tile=(short)width;
                        if(posY<height)
                            posY=height;
                    }
                    total+=id;
                    // Sizes are stored as bytes and read back with 0xFF, so they are valid up to
                    // 255.
                    frameBounds[(i << 1)]=(byte)tile;
                    frameBounds[(i << 1)+1]=(byte)posY;
                } else{
                    frameBounds[(i << 1)]=0;
                    frameBounds[(i << 1)+1]=0;
                }
            }
            length=(short)(in.read() & 0XFF);
            length|=(short)((in.read() & 0XFF) << 8);
            animRecords=new byte[5*(total=length)];
            animCount=total;
            new DataInputStream(in).readFully(animRecords);
            length=(short)(in.read() & 0XFF);
            length|=(short)((in.read() & 0XFF) << 8);
            animStart=new short[length];
            animLength=new byte[length];
            new DataInputStream(in).readFully(animLength);
            total=0;
            for(int i=0;i<length;i++){
                animStart[i]=total;
                total+=animLength[i];
            }
            // This marks frameBounds as filled, the same as the 0x200 path in loadFrameBounds.
            flags|=0x200;
        }catch(Exception e){ }
        System.gc();
    }

    //Carga el tamaño de un frame
    public void select(int index){
        // An index past frameCount leaves the previous drawWidth and drawHeight in place.
        if (index>=frameCount)
            return;
        // With 0x400 set, every frame uses the base size.
        if ((flags & 0x400)!=0){
            drawWidth=baseWidth;
            drawHeight=baseHeight;
        } else{
            drawWidth=frameBounds[(index << 1)] & 0XFF;
            drawHeight=frameBounds[(index << 1)+1] & 0XFF;
        }
    }

    public void decodeFrame(int frame,int decodeSize){
        int pos=0;
        // índice de datos en codeData
        int index=frameOffsets[frame] & 0XFFFF;
        int id;
        int counter=0;

        while (pos<decodeSize){
            // *** count + 1 = veces a escribir
            counter=(codeData[index] & 0XFF) >> bitShift;
            // Si el número de copias es 0, se escribe un solo color,
            // tomado de los bits bajos del mismo byte
            if (counter==0){
                    id=codeData[index++] & indexMask;
                    decodeBuffer[pos++]=colors[id];
            }
            // Si no, el color se repite counter + 1 veces
            else{
                    id=codeData[index++] & indexMask;
                    short color=colors[id];
                    int end=counter+pos;
                    while (end>=pos)
                       decodeBuffer[pos++]=color;
            }

        }
    }

    //Carga información del frame a usar
    public void setFrame(int frame){
        if (frame>=frames.length)
            return;
        colors=frames[frame];
    }

    public static final int manipulationForFlag(int type){
        // Only bits 6-7 choose the DirectGraphics manipulation: FLIP_VERTICAL, FLIP_HORIZONTAL or
        // ROTATE_180. Layer's 0x80 flag maps to FLIP_HORIZONTAL.
        type&=(0xC0);
        switch (type){
            case 0x40:
                return DirectGraphics.FLIP_VERTICAL;
            case 0x80:
                return DirectGraphics.FLIP_HORIZONTAL;
            case 0xC0:
                return DirectGraphics.ROTATE_180;
            default:
                return 0;
        }
    }

    // *** Dibuja el frame en (xPos, yPos); flag indica la inversión a aplicar
    public void drawFrame(int frame,int xPos,int yPos,int flag){
        // *** Sin celdas (cellSizes nulo)
        if (cellSizes==null){
            int manipulation=manipulationForFlag(flag);
            select(frame);
            decodeFrame(frame,drawWidth*drawHeight);
            directGraphics.drawPixels(decodeBuffer,true,0,drawWidth,xPos,yPos,drawWidth,drawHeight,manipulation,DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else{
        if (frame>=frameCount) return;
        // The frame is skipped when it starts past the clip. The other two edges need drawWidth,
        // so select runs before the second test.
        if ((xPos>=(graphics.getClipX() + graphics.getClipWidth()))||(yPos>=(graphics.getClipY() + graphics.getClipHeight())))
            return;
        select(frame);
        if ((xPos+drawWidth<graphics.getClipX())||(yPos+drawHeight<graphics.getClipY()))
            return;
        int index,dx,dy,id,encode;
        index=frameStart[frame];
        for(int i=0;i<frameSpans[frame];i++){
            id=cellRecords[index << 2] & 0XFF;
            encode=cellRecords[(index << 2)+1]&0X1F;
            id|=encode<<8;
            encode=0;
            dy=yPos + cellRecords[(index << 2)+3];
            if (flag==0)dx=xPos + cellRecords[(index << 2)+2];
            else {
                // When mirrored, the offset is measured from the right edge. For example, frame
                // width 20, offset 2 and cell width 8 give xPos+10.
                dx = xPos + drawWidth - cellRecords[(index << 2)+2] - cellSizes[id << 1];
                encode ^= DirectGraphics.FLIP_HORIZONTAL;
            }
            // los bits altos del registro invierten la celda horizontalmente
            if ((cellRecords[(index << 2)+1] & 0xE0)!=0) encode^=DirectGraphics.FLIP_HORIZONTAL;

            // The cell id doubles as the index into frameOffsets.
            decodeFrame(id,cellSizes[id << 1]*cellSizes[(id << 1)+1]);
            directGraphics.drawPixels(decodeBuffer,true,0,cellSizes[id << 1],dx,dy,cellSizes[id << 1],cellSizes[(id << 1)+1],encode,DirectGraphics.TYPE_USHORT_4444_ARGB);

            index++;
        }
    }

    }


    /**
     * This must be called before drawFrame, because both static fields are used there.
     */
    public static final void bindGraphics(Graphics g){
        graphics=g;
        directGraphics=DirectUtils.getDirectGraphics(g);
    }

}
