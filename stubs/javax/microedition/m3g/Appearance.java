/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * The rendering attributes of a submesh: compositing mode, polygon mode, material and texture.
 */
public class Appearance extends Object3D {

	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private Material material;
	// one texture unit
	private final Texture2D[] textures = new Texture2D[1];

	public Appearance() {
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public void setTexture(int index, Texture2D texture) {
		// Only unit 0 exists here; JSR-184 may offer more texture units.
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	/**
	 * A new appearance that refers to the same attribute objects.
	 */
	public Object3D duplicate() {
		Appearance copy = new Appearance();
		copy.compositingMode = compositingMode;
		copy.polygonMode = polygonMode;
		copy.material = material;
		System.arraycopy(textures, 0, copy.textures, 0, textures.length);
		return copy;
	}
}
