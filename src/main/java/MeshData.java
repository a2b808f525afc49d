/*
 * Holds one mesh as an M3G vertex buffer paired with its triangle strips.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

// 网格数据
class MeshData {
    public VertexBuffer vertices;       // 顶点缓冲
    public TriangleStripArray strips;   // 三角带
}
