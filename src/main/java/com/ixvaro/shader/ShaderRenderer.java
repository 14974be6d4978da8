/*
 * Draws a texture onto a full-screen quad through one of several selectable fragment shaders, as a
 * post-processing pass. The constructor builds the quad mesh once. setShader pairs a fixed
 * pass-through vertex shader with the fragment source picked by getShaderSource, compiles it and
 * stores the resolution. render clears the screen, binds the texture to unit 0, sets the uniforms
 * and draws the quad. setShader must run before render or dispose-free use, since program stays
 * null until then.
 */
package com.ixvaro.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;

/**
 * Renders the source using a post processing shader
 */

public class ShaderRenderer {


    /**
     * getShaderSource maps each value to its fragment source; NONE shares the default branch,
     * which copies the texture unchanged.
     */
    public enum ShaderType {
        NONE,
        BROKEN,
        COMICBOOK,
        CROSSHATCHING,
        CROSSSTITCHINT,
        KNITTING,
        LICHTENSTEIN,
        PREDATOR,
        RAINBOW,
        SOBEL,
        LEGO
    }

    private ShaderProgram program; // Shader program
    private Mesh mesh; // Simple quad to which the texture will be applied (Mesh)
    /**
     * Set only by setShader and sent each frame as the resolution uniform; both stay 0 until
     * setShader is called.
     */
    private float width;    // Viewport width
    private float height;   // Viewport height

    // Mesh vertices
    private float[] vertices;

    /**
     * Every fragment source reads v_texCoord from the shared vertex shader and u_texture0 and
     * resolution from render. lum is the length of the rgb vector, so it runs from 0 for black to
     * about 1.73 for white; white (1,1,1) gives 1.73 and stays white, while any lum below 1.0 ends
     * black.
     */
    private String comicBookShader = "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "   vec4 fragColor = texture2D(u_texture0, v_texCoord);"
            + "   vec2 vPos = v_texCoord * resolution;"
            + "   float lum = length(fragColor.rgb);"
            + "   fragColor  = vec4(1.0, 1.0, 1.0, 1.0);"
            + "   if (lum < 1.0){"
            + "        fragColor  = vec4(0.0, 0.0, 0.0, 1.0);"
            + "    }"
            + "   if (lum < 0.75){"
            + "       fragColor  = vec4(0.0, 0.0, 0.0, 1.0);"
            + "    }"
            + "   if (lum < 0.5){"
            + "       fragColor  = vec4(0.0, 0.0, 0.0, 1.0);"
            + "    }"
            + "   if (lum < 0.25){"
            + "       fragColor = vec4(0.0, 0.0, 0.0, 1.0);"
            + "    }"
            + "   gl_FragColor = fragColor;"
            + "}";

    /**
     * fragColor is reset to white before the tests, so fragColor.rgb * 0.8 is plain grey.
     * mod(floor(x + y), 10) <= 1 draws diagonal lines two pixels wide every ten pixels; darker
     * pixels pass more thresholds and gain more line directions, e.g. lum 0.5 passes the 0.8 and
     * 0.6 tests and gets both diagonals, and below 0.15 a fourth set is drawn black.
     */
    private String crossHatchingShader= "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "      vec4 fragColor = texture2D(u_texture0, v_texCoord);"
            + "      vec2 vPos = v_texCoord * resolution;"
            + "      float lum = length(fragColor.rgb);"
            + "      fragColor  = vec4(1.0, 1.0, 1.0, 1.0);"
            + "       if (lum < 0.8){"
            + "            if (mod(floor(vPos.x + vPos.y), 10.0) <= 1.0){"
            + "               fragColor  = vec4(fragColor.rgb * 0.8, 1.0);"
            + "           }"
            + "       }"
            + "       if (lum < 0.6){"
            + "            if (mod(floor(vPos.x - vPos.y), 10.0) <= 1.0) {"
            + "                fragColor  = vec4(fragColor.rgb * 0.6, 1.0);"
            + "            }"
            + "       }"
            + "       if (lum < 0.3){"
            + "            if (mod(floor(vPos.x + vPos.y - 5.), 10.0) <= 1.0)  {"
            + "                fragColor  = vec4(fragColor.rgb * 0.3, 1.0);"
            + "            }"
            + "       }"
            + "       if (lum < 0.15){"
            + "           if (mod(floor(vPos.x - vPos.y - 5.), 10.0) <= 1.0)  {"
            + "                fragColor = vec4(fragColor.rgb * 0.0, 1.0);"
            + "           }"
            + "       }"
            + "       gl_FragColor = fragColor;"
            + "}";

    /**
     * Cuts the image into 6-pixel tiles; tPos is the tile's corner in pixels and bPos its opposite
     * row. Pixels on either tile diagonal become dark brown, others take the tile-corner colour
     * brightened by 1.4 because invert is 1. Example: cPos (13,20) gives tPos (12,18), remX 1,
     * remY 2, bPos.y 23; 1 differs from 2 and 13-12 = 1 differs from 23-20 = 3, so the texture
     * colour at (12,18) times 1.4 is used.
     */
    private String crossStitchShader = "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "       float size = 6.0;"
            + "       int invert = 1;"
            + "       vec4 fragColor;"
            + "       vec2 cPos = v_texCoord * resolution;"
            + "       vec2 tPos = floor(cPos / vec2(size, size));"
            + "       tPos *= size;"
            + "       int remX = int(mod(cPos.x, size));"
            + "       int remY = int(mod(cPos.y, size));"
            + "       if (remX == 0 && remY == 0){"
            + "           tPos = cPos;"
            + "        }"
            + "       vec2 bPos = tPos;"
            + "       bPos.y += (size - 1.0);"
            + "       if ((remX == remY) ||(((int(cPos.x) - int(bPos.x)) == (int(bPos.y) - int(cPos.y))))){"
            + "           if (invert == 1){"
            + "               fragColor = vec4(0.2, 0.15, 0.05, 1.0);"
            + "           }else{"
            + "               fragColor = texture2D(u_texture0, tPos * vec2(1.0/resolution)) * 1.4;"
            + "           }"
            + "       }else{"
            + "           if (invert == 1){"
            + "               fragColor = texture2D(u_texture0, tPos * vec2(1.0/resolution)) * 1.4;"
            + "           }else{"
            + "               fragColor = vec4(0.0, 0.0, 0.0, 1.0);"
            + "           }"
            + "       }"
            + "       gl_FragColor = fragColor;"
            + "}";


    /**
     * psize is 0.04 * 0.35 = 0.014 in texture units, and px, py snap the coordinate to that grid
     * to read one colour per cell. lum is the darkness of that colour raised to 0.35, so darker
     * cells get a larger finer grid qsize and a larger offset (p - q) * lum on the final sample,
     * which bends the image into loops.
     */
    private String knittingShader= "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "       float x = v_texCoord.x;"
            + "       float y = v_texCoord.y;"
            + "       float strength = 0.35;"
            + "       float psize = 0.04 * strength;"
            + "       float psq = 1.0 / psize;"
            + "       float px = floor(x * psq + 0.5) * psize;"
            + "       float py = floor(y * psq + 0.5) * psize;"
            + "       vec4 colSnap = texture2D(u_texture0, vec2(px,py));"
            + "       float lum = pow(1.0 - (colSnap.r + colSnap.g + colSnap.b) / 3.0, strength);"
            + "       float qsize = psize * lum;"
            + "       float qsq = 1.0 / qsize;"
            + "       float qx = floor( x * qsq + 0.5) * qsize;"
            + "       float qy = floor( y * qsq + 0.5) * qsize;"
            + "       float rx = (px - qx) * lum + x;"
            + "       float ry = (py - qy) * lum + y;"
            + "       gl_FragColor = texture2D(u_texture0, vec2(rx,ry)); }";

    /**
     * highp is used since vPos reaches full pixel values. With c = 0.05 bricks are 20 pixels wide
     * and middle is the nearest multiple of 20: vPos (27,33) gives floor(1.85) = 1 and floor(2.15)
     * = 2, so middle (20,40). dis scales distance so a brick edge is at 1; the 0.55 to 0.65 ring
     * is shaded by direction to form a stud, and sdis above 0.9 darkens the brick border by 0.8.
     */
    private String legoShader= "precision highp float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "       float c = 0.05;"
            + "       vec2 vPos = v_texCoord * resolution;"
            + "       vec2 middle = floor(vPos*c+0.5)/c;"
            + "       vec3 color = texture2D(u_texture0, middle/resolution).rgb;"
            + "       float dis = distance(vPos,middle)*c*2.0;"
            + "       if(dis<0.65&&dis>0.55){"
            + "           color *=dot(vec2(0.707),normalize(middle-vPos))*0.5+1.0;"
            + "       }"
            + "       vec2 delta = abs(vPos - middle)*c*2.0;"
            + "       float sdis = max(delta.x,delta.y);"
            + "       if(sdis>0.9){"
            + "           color *=0.8;"
            + "       }"
            + "       gl_FragColor = vec4(color,1.0);"
            +"}";

    /**
     * Splits the image into 10-pixel cells coloured from each cell's corner. Pixels more than 5
     * pixels from the cell centre become flat grey 0.25, giving round dots. Example: vPos (23,47)
     * has quadPos (20,40), centre (25,45), distance about 2.83, so it keeps the cell colour.
     */
    private String lichtensteinShader = "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "       vec2 vPos = v_texCoord * resolution;"
            + "       float size = 10.0;"
            + "       float radius = size * 0.5;"
            + "       vec2 quadPos = floor(vPos/size)*size;"
            + "       vec2 quad = quadPos/resolution;"
            + "       vec2 quadCenter = (quadPos +size/2.0);"
            + "       float dist = length(quadCenter - vPos);"
            + "       vec4 color = texture2D(u_texture0, quad);"
            + "       if(dist > radius){"
            + "           gl_FragColor = vec4(0.25);"
            + "       }else{"
            + "           gl_FragColor = color;"
            + "       }"
            +"}";
    
    /**
     * lum uses weights 0.30, 0.59, 0.11. Below 0.5 it blends blue to yellow, above it yellow to
     * red, each half rescaled to 0..1. lum 0.25 gives ix 0 and t 0.5, colour (0.5,0.5,0.5); lum
     * 0.75 gives ix 1 and t 0.5, colour (1,0.5,0). Alpha is kept from the texture.
     */
    private String predatorShader = "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "       vec4 fragColor = texture2D(u_texture0, v_texCoord);"
            + "       vec3 colors[3];"
            + "       colors[0] = vec3(0.,0.,1.);"
            + "       colors[1] = vec3(1.,1.,0.);"
            + "       colors[2] = vec3(1.,0.,0.);"
            + "       float lum = dot(vec3(0.30, 0.59, 0.11), fragColor.rgb);"
            + "       int ix = (lum < 0.5)? 0:1;"
            + "       fragColor.rgb = mix(colors[ix],colors[ix+1],(lum-float(ix)*0.5)/0.5);"
            + "       gl_FragColor = fragColor;"
            +"}";

    /**
     * Red and blue are sampled offset in opposite directions along the vector from the centre,
     * scaled by its length, so colour separation grows toward the edges and is zero at the centre;
     * green is unshifted. The red offset is divided by resolution.x and the blue by resolution.y.
     */
    private String rainbowShader = "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "       float factor = 1000.;"
            + "       vec2 dir = v_texCoord - vec2(.5);"
            + "       float d = .7 * length(dir);"
            + "       normalize(dir);"
            + "       vec2 value = d * dir* factor;"
            + "       vec4 c1 = texture2D(u_texture0, v_texCoord - value / resolution.x);"
            + "       vec4 c2 = texture2D(u_texture0, v_texCoord);"
            + "       vec4 c3 = texture2D(u_texture0, v_texCoord + value / resolution.y);"
            + "       gl_FragColor = vec4(c1.r, c2.g, c3.b, c1.a + c2.a + c3.a);"
            + "}";

    /**
     * Reads the eight neighbours one pixel apart by dividing unit offsets by resolution, applies
     * the 3x3 Sobel kernels per channel and outputs each channel's gradient magnitude, so flat
     * areas turn black and edges bright with alpha fixed at 1.
     */
    private String sobelShader = "precision mediump float;"
            + "varying vec2 v_texCoord;\n"
            + " uniform sampler2D u_texture0;\n"
            + " uniform vec2 resolution;\n"
            + " void main(){\n"
            + "       vec4 color  = vec4(1.0);"
            + "       vec2 vPos = v_texCoord * resolution;"
            + "       vec3 TL = texture2D(u_texture0, v_texCoord + vec2(-1, 1)/ resolution).rgb;"
            + "       vec3 TM = texture2D(u_texture0, v_texCoord + vec2(0, 1)/ resolution).rgb;"
            + "       vec3 TR = texture2D(u_texture0, v_texCoord + vec2(1, 1)/ resolution).rgb;"
            + "       vec3 ML = texture2D(u_texture0, v_texCoord + vec2(-1, 0)/ resolution).rgb;"
            + "       vec3 MR = texture2D(u_texture0, v_texCoord + vec2(1, 0)/ resolution).rgb;"
            + "       vec3 BL = texture2D(u_texture0, v_texCoord + vec2(-1, -1)/ resolution).rgb;"
            + "       vec3 BM = texture2D(u_texture0, v_texCoord + vec2(0, -1)/ resolution).rgb;"
            + "       vec3 BR = texture2D(u_texture0, v_texCoord + vec2(1, -1)/ resolution).rgb;"
            + "       vec3 GradX = -TL + TR - 2.0 * ML + 2.0 * MR - BL + BR;"
            + "       vec3 GradY = TL + 2.0 * TM + TR - BL - 2.0 * BM - BR;"
            + "       color.r = length(vec2(GradX.r, GradY.r));"
            + "       color.g = length(vec2(GradX.g, GradY.g));"
            + "       color.b = length(vec2(GradX.b, GradY.b));"
            + "       gl_FragColor = color;"
            + "}";



    /**
     * A non-null Gdx.gl30 selects a vertex buffer with a vertex array object, otherwise plain
     * vertex arrays are used. The mesh is static with room for 4 vertices and 6 indices, each
     * vertex holding 2 position and 2 texture floats.
     */
    public ShaderRenderer() {

        // Build the quad mesh
        Mesh.VertexDataType usage =
                Gdx.gl30 != null ? Mesh.VertexDataType.VertexBufferObjectWithVAO : Mesh.VertexDataType.VertexArray;
        // Attribute usages: 1 = position, 16 = texture coordinates
        mesh =
                new Mesh(usage, true, 4, 6, new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"), new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
        // Four vertices of four floats each, ordered x, y, u, v to match the attribute order.
        vertices = new float[4 * 4];

        uploadVertices();

        // Triangles (0,1,2) and (2,3,0) share the diagonal from vertex 0 to 2 and together cover
        // the quad.
        mesh.setIndices(new short[]{0, 1, 2, 2, 3, 0});
    }

    /**
     * Corners run bottom-left, top-left, top-right, bottom-right at clip-space ±1, so with the
     * pass-through vertex shader the quad fills the whole viewport. Texture v is 0 at the bottom
     * corners and 1 at the top ones.
     */
    private void uploadVertices() {
        vertices[0] = -1f;
        vertices[1] = -1f;
        vertices[2] = 0f;
        vertices[3] = 0f;

        vertices[4] = -1f;
        vertices[5] = 1f;
        vertices[6] = 0f;
        vertices[7] = 1f;

        vertices[8] = 1f;
        vertices[9] = 1f;
        vertices[10] = 1f;
        vertices[11] = 1f;

        vertices[12] = 1f;
        vertices[13] = -1f;
        vertices[14] = 1f;
        vertices[15] = 0f;

        mesh.setVertices(vertices);
    }

    /**
     * Create the post processing shader
     *
     * @param shaderName effect to compile
     * @param width resolution width passed to the shader
     * @param height resolution height passed to the shader
     */
    public void setShader(ShaderType shaderName, float width, float height) {
        String shader;
        this.width = width;
        this.height = height;
        // With libGDX pedantic off, setting a uniform the program lacks is ignored; render always
        // sets resolution, which the NONE source does not declare.
        ShaderProgram.pedantic = false;

        // Passes position straight to gl_Position and forwards the texture coordinate; the
        // attribute names must equal those given to the mesh's VertexAttributes.
        shader = "attribute vec4 a_position;\n"
                + "attribute vec2 a_texCoord0;\n"
                + "varying vec2 v_texCoord;\n"
                + " \n"
                + "void main()\n"
                + "{\n"
                + "    v_texCoord = a_texCoord0;\n"
                + "    gl_Position = a_position;\n"
                + "}";

        String fragmentSrc = getShaderSource(shaderName);

        // The previous program is released before its replacement is compiled, so repeated calls
        // do not keep old programs alive.
        if (program != null) program.dispose();
        program = new ShaderProgram(shader, fragmentSrc);
        // When isCompiled() is false, the text from getLog() becomes the message of an IllegalStateException.
        if (!program.isCompiled()) {
            throw new IllegalStateException(program.getLog());
        }
    }

    /**
     * Most effects return a stored field; BROKEN and the default are built inline.
     */
    private String getShaderSource(ShaderType shaderName) {
        switch (shaderName) {
            case SOBEL:
                return sobelShader;
            case LICHTENSTEIN:
                return lichtensteinShader;
            case KNITTING:
                return knittingShader;
            case COMICBOOK:
                return comicBookShader;
            case CROSSHATCHING:
                return crossHatchingShader;
            case CROSSSTITCHINT:
                return crossStitchShader;
            case PREDATOR:
                return predatorShader;
            case RAINBOW:
                return rainbowShader;
            case LEGO:
                return legoShader;
            case BROKEN:
                // p maps the pixel to coordinates centred on the screen and scaled by its width.
                // The loop places 15 pseudo-random points around (-0.5,0.1) and keeps the nearest
                // as v and the second nearest as v2; col peaks near the line between them, giving
                // crack lines. Values below 0.3 drop to 0, crack pixels show the inverted colour
                // and the rest show the texture nudged by rnd(v).
                return "precision highp float;"
                        + "varying vec2 v_texCoord;\n"
                        + " uniform sampler2D u_texture0;\n"
                        + " uniform vec2 resolution;\n"
                        + "float rnd(vec2 s){"
                        + "   return 1.-2.*fract(sin(s.x*253.13+s.y*341.41)*589.19);}"
                        + " void main(){\n"
                        + "     vec2 vPos = v_texCoord * resolution;"

                        + "     vec2 p=(vPos*2.-resolution)/resolution.x;"
                        + "     vec2 v=vec2(1E3);"
                        + "     vec2 v2=vec2(1E4);"
                        + "     vec2 center=vec2(-.5,.1);"
                        + "     for(int c=0;c<15;c++){"
                        + "    float angle=floor(rnd(vec2(float(c),387.44))*16.)*3.14*.4-.5;"
                        + "    float dist=pow(rnd(vec2(float(c),78.21)),2.)*.5;"
                        + "           vec2 vc=vec2(center.x+cos(angle)*dist+rnd(vec2(float(c),349.3))*7E-3,"
                        + "                     center.y+sin(angle)*dist+rnd(vec2(float(c),912.7))*7E-3);"
                        + "           if(length(vc-p)<length(v-p)){"
                        + "                   v2=v;"
                        + "                   v=vc;"
                        + "           }else if(length(vc-p)<length(v2-p)){"
                        + "                   v2=vc;"
                        + "           }"
                        + "      }"
                        + "      float col=abs(length(dot(p-v,normalize(v-v2)))-length(dot(p-v2,normalize(v-v2))))+.0002*length(p-center);"
                        + "      col=7E-4/col;"
                        + "      if(length(v-v2)<4E-3)col=0.;"
                        + "       if(col<.3)col=0.;"
                        + "       vec4 texture =texture2D(u_texture0,vPos/resolution+rnd(v)*.002);"
                        + "       gl_FragColor=col*vec4(vec3(1.-texture.xyz),1.)+(1.-col)*texture; }";
            // Copies the texture unchanged and declares no resolution uniform.
            case NONE:
            default:
                return "precision mediump float;"
                        + "varying vec2 v_texCoord;\n"
                        + "uniform sampler2D u_texture0;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "     gl_FragColor = texture2D(u_texture0, v_texCoord);\n"
                        + "}";
        }
    }


    /**
     * Clears the screen and draws the texture through the post processing shader
     *
     * @param texture source texture
     */
    public void render(Texture texture) {

        // Opaque black clear so areas outside the drawn quad are not left with stale pixels.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Render to screen
        program.begin();
        // Texture unit 0 must match the value given to u_texture0 next. Uniforms are set only
        // between begin() and end().
        texture.bind(0);
        program.setUniformi("u_texture0", 0);
        // Sends the width and height stored by setShader, which the effects use to convert between
        // texture coordinates and pixels.
        program.setUniformf("resolution", width, height);
        // Draws the six indices as two triangles with the bound program.
        mesh.render(program, GL20.GL_TRIANGLES);
        program.end();
    }

    /** Frees the quad and the shader program */
    public void dispose() {
        // The mesh always exists from the constructor, while program is null if setShader never
        // ran.
        mesh.dispose();
        if (program != null) program.dispose();
    }
}
