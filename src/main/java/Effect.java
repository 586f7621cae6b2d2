import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Save and load must write and read values and then stats in the same order.
 */
public final class Effect extends Actor 
{
    private static short[][] sequenceTable;
    
    public final void save(DataOutputStream dos) throws IOException{
        MathUtil.writeShorts(this.values, dos);
        MathUtil.writeInts(this.stats, dos);
    }
    
    public final void load(DataInputStream dis) throws IOException{
        this.values = MathUtil.readShorts(dis);
        this.stats = MathUtil.readInts(dis);
    }
    
    public final void loadParams(){
        this.stats = new int[6];
                this.stats[4] = 45;
        if(GameWorld.typeClasses[this.values[0]] == 102){
            this.stats[3] = this.values[16];
        }
        
        this.stats[2] = 6;
    }
    
    /**
     * sequenceTable is indexed by state and then values[15]. Only state 0 has a row, so other states
     * leave the animation unchanged.
     */
    public final void chooseFrame(){
        switch(this.values[3]){
            case 0:
                super.setFrame(Effect.sequenceTable[this.values[3]][this.values[15]]);
        }
    }
    
    static{
        Effect.sequenceTable = new short[][] {{0, 0, 1, 2}};
    }
}
