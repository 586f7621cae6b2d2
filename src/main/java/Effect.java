import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Save and load must write and read data and then params in the same order.
 */
public final class Effect extends Actor 
{
    private static short[][] sequenceTable;
    
    public final void save(DataOutputStream dos) throws IOException{
        MathUtil.writeShorts(this.data, dos);
        MathUtil.writeInts(this.params, dos);
    }
    
    public final void load(DataInputStream dis) throws IOException{
        this.data = MathUtil.readShorts(dis);
        this.params = MathUtil.readInts(dis);
    }
    
    public final void init(){
        this.params = new int[6];
                this.params[4] = 45;
        if(GameWorld.typeClasses[this.data[0]] == 102){
            this.params[3] = ((short)this.data[16]);
        }
        
        this.params[2] = 6;
    }
    
    /**
     * sequenceTable is indexed by state and then data[15]. Only state 0 has a row, so other states
     * leave the animation unchanged.
     */
    public final void tick(){
        switch(this.data[3]){
            case 0:
                super.setAnimation(Effect.sequenceTable[this.data[3]][this.data[15]]);
        }
    }
    
    static{
        Effect.sequenceTable = new short[][] {{0, 0, 1, 2}};
    }
}
