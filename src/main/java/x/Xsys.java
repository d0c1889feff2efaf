/*
 * Declares the platform services the engine calls: ads and in-app actions, audio players, file
 * reads and writes, image decoding into Image2D, mesh deletion, a render sequence taking a camera,
 * a background clear and meshes with their transforms, resource streams, time, waiting and URL
 * display. Xsprites.del passes an Xquads to xMeshDelete, so Xquads must be an Xmesh.
 */
package x;

import java.io.InputStream;

import javax.microedition.media.Player;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.IndexBuffer;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;

public interface Xsys {

    void xAds(boolean flag);
    Player xAudioCreate(String filename);
    boolean xAudioIsPlaying(Player p);
    void xAudioStart(Player p);
    void xAudioStop(Player p);
    void xExited();
    boolean xFileRead(String pathname, byte[] b);
    boolean xFileWrite(String pathname, byte[] b);
    void xImageDecode(Image2D image, byte[] rgba);
    void xImageRgba(Image2D image, byte[] rgba, int x, int y, int width, int height);
    void xInApp();
    void xInApped();
    void xMeshDelete(Xmesh mesh);
    void xRenderBegin();
    void xRenderCamera(Camera camera);
    void xRenderClear(Background bg);
    void xRenderEnd();
    void xRenderMesh(VertexBuffer vb, IndexBuffer ib, Appearance ap, Transform t);
    InputStream xResOpen(String filename);
    long xTimeMs();
    void xUrlShow(String url);
    void xWait(int ms);
}
