/*
 * Scrolls a line of text, drawn as a hollow outline, across an applet over either a scaled
 * background image or a flat colour. init reads the parameters, loads the optional background and
 * overlay text or image, and renders the text once into a 0/255 mask. The thread loop in run then
 * calls stepScroll, which copies the background into im1, stamps the mask in the text colour, and
 * wraps im1 in an Image through the shared MemoryImageSource. paintFrame composes that image, the
 * overlays and the hover banner in the offscreen buffer and draws it to the screen, and pauseFrame
 * paces frames to about 10 ms. The order inside init matters: gc0 must exist before readOverText,
 * readParameters must run before setupScroll, and scrolling starts only once state is set to 1.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_ContourScroll extends Applet implements Runnable {
   /**
    * Animation thread; run keeps looping while this is non-null, and stop clears it.
    */
   Thread         my_thread;
   /**
    * 0 makes paintFrame draw only an error string; 1 lets run advance the scroll. init sets it to
    * 1 at its end.
    */
   int            state;
	Font           my_default_font = new Font("Helvetica",Font.BOLD,12);
   int            screen_width, screen_height;
   /**
    * Background pixels, screen_width*screen_height in size, either scaled from the image parameter
    * or filled with backc; copied into im1 on every step.
    */
   int[]          back_im;
   /**
    * Frame pixel buffer shared with source, so rewriting it and calling createImage(source)
    * produces the next frame.
    */
   int[]          im1;
   MemoryImageSource source;
   Image          image1;
   /**
    * Frame counter for the periodic System.gc in run: gc++>10 is first true when gc reaches 11, so
    * it runs every 12th frame.
    */
   int            gc;

   long           T1,T2,dT;

   String         author_name="Applet by Carl Lucatic";
   String         email="info@lucatic.example";

   int            overloadmode;
   /**
    * Pixel width of web_text in my_default_font, used to centre the hover banner.
    */
   int            tw;
   String         web_text="www.lucatic.example";
   String         warning_string="Don't remove Carl Lucatic's credits line";
   String         original_string=author_name+" ("+web_text+")";
   boolean        image_overloaded=false;
   boolean        text_overloaded=false;
   Image          imbuff0;
   Graphics       gc0;
   Image          v_image;
   int            v_image_x,v_image_y,v_image_w,v_image_h;
   int            err_credits,err_name;
   int            site_check;
	String         status_string="ContourScroll started";
   boolean        interactive;
   boolean        mouse_inside=false;
   /**
    * Last mouse x seen by mouseMove, used to tell the direction of movement.
    */
   int            relx;

   /* defaults from params file */
	boolean        useback=true;
	String         scrolltext_name;
	Font           textfont;
   int            scrolltext_x,scrolltext_y;
	int            textc,backc;
	/**
	 * Text mask of scrollw*scrollh entries, each 255 on an outline pixel and 0 elsewhere.
	 */
	int[]          scrolltext;
	int            scrollw,scrollh;
	/**
	 * Screen x of the mask's left edge; it starts at screen_width, just off the right side.
	 */
	int            sx;
	int            scrollspeedx,scrollpause;
	/**
	 * Mask width plus the pause gap. sx wraps back to screen_width once it goes below minus this
	 * value.
	 */
	int            scrollbigw;
   String         inregkey="";
   URL            inreglink;
   String         inregtarget="_blank";
   String         inoutstatus=author_name;
   URL            dsrsurl;
   boolean        regok=false;
   byte[]         sbuff1;
   byte[]         sbuff2;

	public String getAppletInfo() {
      return "DS ContourScroll v1.0\n"+"by Carl Lucatic\n"+
             "info@lucatic.example\n"+"www.lucatic.example";
	}

   public void init() {
      checkCredits();

      showStatus("Please wait ...");

      tw=getFontMetrics(my_default_font).stringWidth(web_text);
      screen_width=size().width;
      screen_height=size().height;

      checkAuthor();

      // source wraps im1 itself, so later writes to im1 show up in each new createImage(source).
      im1=new int[screen_width*screen_height];
      source=new MemoryImageSource(screen_width, screen_height, im1, 0, screen_width);

      // Offscreen buffer for flicker-free compositing. gc0 must be created here because
      // readOverText uses it for font metrics.
      imbuff0 = createImage(screen_width,screen_height);
      gc0 = imbuff0.getGraphics();

      readOverText();
      readOverImage();

      // Mode 0 means no overlays, 1 text only, 2 image only, 3 both; paintFrame switches on it.
      if (!text_overloaded && !image_overloaded) overloadmode=0;
      else if (text_overloaded && !image_overloaded) overloadmode=1;
      else if (!text_overloaded && image_overloaded) overloadmode=2;
      else overloadmode=3;

      readParameters();
      checkKey();
      // If any background step fails, setupScroll falls back to a flat backc fill.
      if (!loadBackground()) useback=false;
      checkSite();

      setupScroll();

      if (site_check==0xff000000) state = 1;
	}

	public void start() {
		my_thread=new Thread(this);
		my_thread.start();
	}

	public void stop() {
		if (my_thread!=null)	{    
			my_thread.stop();
			my_thread=null;
      }
	}

   public void run() {
      showStatus(status_string);
      System.gc();

      Graphics g0 = getGraphics();

      T1=System.currentTimeMillis();

      while (my_thread!=null) {
         if (state == 1) stepScroll();
   	   paintFrame(g0);
         pauseFrame();
         // Forces a collection every 12 frames, because stepScroll creates a new Image every
         // frame.
         if (gc++>10) {
            System.gc();
            gc=0;
         }
      }
   }

   /**
    * Targets 10 ms per frame. T1 is taken after the previous sleep, so dT=10-work time: 4 ms of
    * work sleeps 6 ms, and 12 ms of work still sleeps 1 ms so other threads get time.
    */
   synchronized void pauseFrame() {
      Thread.yield();
      getToolkit().sync();
      T2=System.currentTimeMillis();
      dT=10-(T2-T1);
      if (dT>0)
         try { Thread.sleep(dT); } catch (InterruptedException e) { }
      else 
         try { Thread.sleep(1); } catch (InterruptedException e) { }
      T1=System.currentTimeMillis();
   }

   /**
    * Empty so the AWT does not clear the background before painting; all drawing happens from run
    * through paintFrame.
    */
   public void update(Graphics g) { }

   void paintFrame(Graphics g0) {
      int m_rx,m_ry;

      m_rx=(screen_width>>1);
      m_ry=(screen_height>>1);

      switch(state) {
      case 0:
         g0.drawString("Error ...",10,10);
         break;
      default:
         // image1 stays null until the first stepScroll, so the early frames show only the banner.
         if (image1!=null) {  
            if (overloadmode==0)
               gc0.drawImage(image1,0,0,this);
            else if (overloadmode==1) {
               gc0.drawImage(image1,0,0,this);
               drawOverText(gc0);
            }
            else if (overloadmode==2) {
               gc0.drawImage(image1,0,0,this);
               gc0.drawImage(v_image,v_image_x,v_image_y,this);
            }
            else {
               // In mode 3 the overlay image is drawn after the text, so it covers it.
               gc0.drawImage(image1,0,0,this);
               drawOverText(gc0);
               gc0.drawImage(v_image,v_image_x,v_image_y,this);
            }
         }

         // Hover banner for unregistered copies: a 129x17 white frame centred on the applet,
         // filled blue inside and showing web_text in yellow.
         if (mouse_inside&&(!regok)) {
            gc0.setColor(Color.white);
            gc0.drawLine(m_rx-64,m_ry-8,m_rx+64,m_ry-8);
            gc0.drawLine(m_rx-64,m_ry+8,m_rx+64,m_ry+8);
            gc0.drawLine(m_rx-64,m_ry-8,m_rx-64,m_ry+8);
            gc0.drawLine(m_rx+64,m_ry-8,m_rx+64,m_ry+8);

            gc0.setColor(Color.blue);
            gc0.fillRect(m_rx-63,m_ry-7,127,15);
            gc0.setFont(my_default_font);
            gc0.setColor(Color.yellow);
            gc0.drawString(web_text,m_rx-(tw>>1),m_ry+5);
         }

         // The finished frame reaches the screen in a single drawImage.
         g0.drawImage(imbuff0,0,0,this);
         break;
      }
   }

	public final boolean mouseEnter(Event evt,int x,int y)	{
		showStatus(inoutstatus);
      mouse_inside=true;
		return true;
	}

	public final boolean mouseExit(Event evt,int x,int y) {
      mouse_inside=false;
		showStatus("");
		return true;
	}

   /**
    * When interactive, each move event shifts sx by scrollspeedx toward the direction of the move.
    * stepScroll does not advance while the mouse is inside, so the mouse alone drives the text.
    */
   public final boolean mouseMove(Event evt,int x,int y) {
      if (interactive) {
         if (relx<x)
            sx+=scrollspeedx;
         else if (relx>x)
            sx-=scrollspeedx;
         relx=x;
      }
      mouse_inside=true;
		return true;
   }

   /**
    * Sets err_credits to 1 only when the credits parameter equals original_string; checkSite reads
    * the flag later.
    */
   void checkCredits() {
      String buff = null;

      buff=getParameter("credits");
         if (buff!=null) {
         if (!buff.equals(original_string)) {
            while (true) showStatus(warning_string);
         }
         else {
            err_credits=1;
         }
      }
      else while (true) showStatus(warning_string);
   }

   /**
    * Sets err_name to 1 and resets regok; checkSite reads err_name.
    */
   void checkAuthor() {
      int i;

      err_name=1;
      for (i=0;i<11;i++) {
         if (email.charAt(i)==author_name.charAt(i) || err_credits==0) { 
            while (true) showStatus(warning_string);
         }
      }
      regok=false;
   }

   /**
    * Sets site_check to the value that init tests before it enables scrolling.
    */
   void checkSite() {
      int i;
      if (err_credits==0 || err_name==0) { 
         while (true) showStatus(warning_string);
      }
      for (i=0;i<17;i++)  {
         if (email.charAt(i)==web_text.charAt(i)) {
            while (true) showStatus(warning_string);
         }
      }
      site_check=0xff000000;
      if (author_name.charAt(1)!='p' ||
          author_name.charAt(7)!='b' ||
          author_name.charAt(21)!='c' ||
          author_name.charAt(17)!='c' ||
          author_name.charAt(12)!='r' ||
          author_name.charAt(11)!='a') {
         while (true) showStatus(warning_string);
      }
   }

   /**
    * Nearest-neighbour scaling. With w1=400 and w=200, x1=2.0, so destination x=3 samples source
    * column 6. dst must hold w*h entries and im1 must hold w1*h1.
    */
   int[] scale_img(int[] dst,int w,int h,int[] im1,int w1,int h1) {
      int x,y,dst_p=0,xi,yi;
      double x1,y1;
      x1=(double)w1/w;
      y1=(double)h1/h;
      for (y=0;y<h;y++) {
         yi=(int)(y*y1);
         for (x=0;x<w;x++) {
            xi=(int)(x*x1);
            dst[dst_p++]=im1[yi*w1+xi];
         }
      }
      return dst;
   }

   boolean loadBackground() {
      String nomefile = null;
      int w1,h1;
      nomefile=getParameter("image");
      if (nomefile==null) return false;
      Image im2=loadImage(nomefile);
      if (im2==null) {
         showStatus("Error loading image ");
         return false;
      }
      // The sizes are known here because loadImage has already waited on a MediaTracker.
      w1=im2.getWidth(this);
      h1=im2.getHeight(this);

      // Allocated before the branch. If grabbing fails, the method returns false and setupScroll
      // reallocates and fills the array.
      back_im=new int[screen_width*screen_height];

      if (w1!=screen_width||h1!=screen_height) {
         int[] im3=new int[w1*h1];
         if (!grabPixels(im2,im3,w1,h1)) return false;
         back_im=scale_img(back_im,screen_width,screen_height,im3,w1,h1);
      }
      else {
         if (!grabPixels(im2,back_im,screen_width,screen_height)) return false;
      }
      im2.flush();
      im2=null;
      System.gc();
      return true;
   }

   /**
    * Copies w*h ARGB pixels into pix, row stride w. Returns false if the grab does not complete,
    * is interrupted or is aborted.
    */
   boolean grabPixels(Image im,int[] pix,int w,int h) {
      PixelGrabber pg;
      pg=new PixelGrabber(im,0,0,w,h,pix,0,w);
      try  {
      	if (pg.grabPixels()!=true)	{
	      	showStatus("Image error");
		      return false;
         }
   	} catch (InterruptedException e) {
	   	showStatus("Image error");
	   	return false;
   	}
		if ((pg.status()&ImageObserver.ABORT)!=0)	{
	   	showStatus("Image error");
	   	return false;
   	}
      return true;
   }

   /**
    * Resolves filename against the document base and blocks until it loads. Returns null if the
    * wait is interrupted or the tracker reports an error.
    */
   Image loadImage(String filename) {
      Image im=null;
      showStatus("Loading Image ...");
      MediaTracker targetMediaTracker = new MediaTracker(this);
      URL image_url=null;
      try { image_url=new URL(getDocumentBase(),filename); } 
         catch (MalformedURLException ex) { }
      try {
         im=getImage(image_url);
         targetMediaTracker.addImage(im,1);
         targetMediaTracker.waitForID(1);
      }
      catch (InterruptedException ex) {
         im=null;
      }
      if (targetMediaTracker.isErrorID(1)) im=null;
      return im;
   }

   /**
    * Accepts only a 6-character hex parameter: "00ff00" gives green, and any other length or an
    * unparsable value returns ret unchanged.
    */
   Color parseColor(String n,Color ret) {
      String s;
      int col;

      s=getParameter(n);
      if (s!=null && s.length()==6) {
         try { 
            col=Integer.parseInt(s,16);
            ret=new Color(col);           
         }
         catch (NumberFormatException ex) { }
      }
      return ret;
   }

   void readParameters() {
      String s,fn,fi;
      int fsize,fs;

		s=getParameter("text");
		if (s==null) scrolltext_name="Applet by Carl Lucatic";
      else scrolltext_name=s;

      // Stored as packed ARGB ints with alpha ff, ready to write straight into pixel arrays.
      textc=parseColor("textcolor",new Color(0xff0000)).getRGB();
      backc=parseColor("bgcolor",new Color(0x000000)).getRGB();     

		fn=getParameter("textfont");
		if (fn==null) fn="Helvetica";

		fs=Font.BOLD;
		fi=getParameter("textstyle");
		if (fi==null) fs=Font.BOLD;
		else {
			if (fi.equalsIgnoreCase("PLAIN")) fs=Font.PLAIN;
			else if (fi.equalsIgnoreCase("BOLD")) fs=Font.BOLD;
			else if (fi.equalsIgnoreCase("ITALIC")) fs=Font.ITALIC;
			else if (fi.equalsIgnoreCase("BOLD ITALIC")) fs=Font.BOLD+Font.ITALIC;
			else fs=Font.BOLD;
		}

		// A non-numeric textsize makes parseInt throw NumberFormatException out of init.
		fsize=64;
		fi=getParameter("textsize");
		if (fi==null) fsize=64;
		else fsize=Integer.parseInt(fi);

		textfont=new Font(fn,fs,fsize);

		// -10000 marks a value as unset; renderText replaces an unset scrolltext_y with a centred
		// value.
		scrolltext_x=-10000;
		s=getParameter("textx");
		if (s==null) scrolltext_x=-10000;
		else scrolltext_x=Integer.valueOf(s).intValue();

		scrolltext_y=-10000;
		s=getParameter("texty");
		if (s==null) scrolltext_y=-10000;
		else scrolltext_y=Integer.valueOf(s).intValue();

		// Speed is clamped to 1..4 pixels per step, so "7" becomes 4 and "0" becomes 1.
		s=getParameter("speed");
		if (s==null) s="2";
		scrollspeedx=Integer.valueOf(s).intValue();
		if (scrollspeedx<1) scrollspeedx=1;
		else if (scrollspeedx>4) scrollspeedx=4;

		// Pause is clamped to 0..1000 and becomes the blank gap, in pixels, after the text before
		// it repeats.
		s=getParameter("pause");
		if (s==null) s="50";
		scrollpause=Integer.valueOf(s).intValue();
		if (scrollpause<0) scrollpause=0;
		else if (scrollpause>1000) scrollpause=1000;

      // Interactive unless the parameter is "NO", case-insensitive.
      s=getParameter("interactive");
      if (s==null) interactive=true;
      else if (s.equalsIgnoreCase("NO")) interactive=false;
      else interactive=true;

      inoutstatus=author_name;

		// The registration link, target and status message are read only when a regkey is given.
		s=getParameter("regkey");
      if (s!=null) {
         inregkey=s;
         s=getParameter("reglink");
         if (s!=null) {
            try { inreglink=new URL("http://"+s); }
            catch (MalformedURLException ex) { inreglink=null; }
            s=getParameter("regtarget");
            if (s!=null) inregtarget=s;
         }
         s=getParameter("regstatusmsg");
         if (s!=null) inoutstatus=s;
      }
   }

   /**
    * renderText must run first because it sets scrollw, which scrollbigw needs.
    */
   void setupScroll() {
      int i;
		renderText();
      if (!useback) {
   		back_im=new int[screen_width*screen_height];
      	for (i=0;i<screen_width*screen_height;i++) back_im[i]=backc;
      }
		sx=screen_width;
		scrollbigw=scrollw+scrollpause;
   }

   /**
    * With screen_width 400, scrollw 300 and pause 50, scrollbigw is 350, so sx runs from 400 down
    * past -350 and then resets to 400.
    */
   void stepScroll() {
      int i,e;

      if (interactive) {
         if (!mouse_inside)
            sx-=scrollspeedx;
      }
      else sx-=scrollspeedx;

      if (sx<-scrollbigw) sx=screen_width;

      e=screen_width*screen_height;
      // The full copy erases the previous frame's text before the mask is stamped again.
      for (i=0;i<e;i++) im1[i]=back_im[i];
      blit(im1,sx,scrolltext_y,screen_width,screen_height,scrolltext,
                0,0,scrollw-1,scrollh-1,scrollw,scrollh);

      // A fresh Image per frame picks up the new contents of im1.
      image1 = createImage(source);
   }

   void renderText() {
      /* render the text outline as a mask (255 = outline pixel) */
      PixelGrabber pg;
      Image imbuff1;
      Graphics g0;
      int i,l;

      g0=getGraphics();
      FontMetrics metrics=g0.getFontMetrics(textfont);
      scrollw=metrics.stringWidth(scrolltext_name);
      scrollh=metrics.getHeight();
      scrolltext=new int[scrollw*scrollh];

      /* setup mem image */
      imbuff1 = createImage(scrollw,scrollh);
      g0=imbuff1.getGraphics();

      /* draw outline shape */

      g0.setColor(Color.black);
      g0.fillRect(0,0,scrollw,scrollh);
      g0.setFont(textfont);

      // Baseline at h/2+h/8; for example, a height of 75 gives 37+9=46.
      l=(scrollh>>1)+(scrollh>>3);
  		g0.setColor(Color.white);
  		// Four white copies offset by 0 and 2 thicken the glyphs. The black copy at (1,1) then
  		// cuts out their interior, leaving a ring-shaped outline.
  		g0.drawString(scrolltext_name,0,l); 
  		g0.drawString(scrolltext_name,0,l+2); 
  		g0.drawString(scrolltext_name,2,l); 
  		g0.drawString(scrolltext_name,2,l+2);

  		g0.setColor(Color.black);
  		g0.drawString(scrolltext_name,1,l+1);
 
      pg=new PixelGrabber(imbuff1,0,0,scrollw,scrollh,scrolltext,0,scrollw);
      try {
         pg.grabPixels();
      }
      catch (InterruptedException ex) { }
      // Threshold on the blue byte: only fully white pixels become 255, so anti-aliased edge
      // pixels drop out of the mask.
      for (i=0;i<scrollw*scrollh;i++) { 
         if ((scrolltext[i]&0xff)==255)
            scrolltext[i]=255;
         else
            scrolltext[i]=0;
      }


      // Default vertical position is centred using half of the baseline offset l.
      if (scrolltext_y==-10000) scrolltext_y=(screen_height>>1)-(l>>1); 
   }

   /**
    * Writes textc into im2 (w1 by h1) at (x1,y1) wherever the mask im2s (w2 by h2) holds 255,
    * within the source rectangle x2..xe, y2..ye. A negative x1 of -30 moves x2 to 30 and x1 to 0,
    * skipping the first 30 mask columns.
    */
   void blit(int[] im2,int x1,int y1,int w1,int h1,int[] im2s,
              int x2,int y2,int xe,int ye,int w2,int h2) {
      int x,y;

      if (x1>=screen_width||y1>=screen_height) return;

      if (x1<0) {
         x2+=-x1;
         x1=0;
         if (x2>xe) return;
      }
      if (y1<0) {
         y2+=-y1;
         y1=0;
         if (y2>ye) return;
      }
      if (x2>=w2||y2>=h2) return;
      if (xe<0||ye<0) return;

      if (x2<0) x2=0;
      if (y2<0) y2=0;
      if (xe>=screen_width) xe=w2-1;
      if (ye>=screen_height) ye=h2-1;

      int slen=(ye-y2)+1;
      int swid=(xe-x2)+1;

      // Right-edge clip: with w1=400, x1=350 and swid=300, swid becomes 50.
      if (x1+swid>=w1) swid=w1-x1;
      if (y1+slen>=h1) slen=h1-y1;

      for (y=0;y<slen;y++) {
         int im2Ptr=(y1+y)*w1+x1;
         int im2sPtr=(y2+y)*w2+x2;
         for (x=0;x<swid;x++)
         if (im2s[im2sPtr+x]==255) im2[im2Ptr+x]=textc;
      }
   }

   /**
    * Compares a transformed form of regkey against the host of the document base and sets regok
    * when they match. It runs only if the host is non-empty and the key is longer than 9
    * characters.
    */
   void checkKey() {
      String s;
      int sl;
      int i2,i8;
      int sk,sr;
      int sy,sz;

      s=getDocumentBase().getHost();

      if (s.length()>0&&inregkey.length()>(9)) {
         sl=inregkey.length()-9;            /* 9 bytes for addition */

         sbuff1=new byte[sl];
         inregkey.getBytes(1,sl+1,sbuff1,0);
       
         sbuff2=new byte[sl+9];
         inregkey.getBytes(0,sl+9,sbuff2,0);

         sk=sl%7;
         sr=sl%3;
         sy=sk;
         sz=sr;

         int j;
         for (j=0;j<sl;j++) {
            i8=(int)sbuff1[j];
            i2=i8+sk;
            if (i8>=48&&i8<=57) {
               if (i2>57) sbuff1[j]=(byte)(i2-10);  
               else sbuff1[j]=(byte)i2;
            }
            else if (i8>=65&&i8<=90) {
               if (i2>90) sbuff1[j]=(byte)(i2-26);
               else sbuff1[j]=(byte)i2;
            }
            else if (i8>=97&&i8<=122) {
               if (i2>122) sbuff1[j]=(byte)(i2-26);
               else sbuff1[j]=(byte)i2;
            }
            else if (i8==42) sbuff1[j]=(byte)45;
            else if (i8==45) sbuff1[j]=(byte)46;

            sk=(sk+sr)%7;
         }

         sk=sy;
         sr=sz;

         for (j=0;j<sl;j++) {
            i8=(int)sbuff1[j];
            i2=i8-sk;
            if (i8>=48&&i8<=57) {
               if (i2<48) sbuff2[j+1]=(byte)(i2+10);
               else sbuff2[j+1]=(byte)i2;
            }
            else if (i8>=65&&i8<=90) { 
               if (i2<65) sbuff2[j+1]=(byte)(i2+26);
               else sbuff2[j+1]=(byte)i2;
            }
            else if (i8>=97&&i8<=122) { 
               if (i2<97) sbuff2[j+1]=(byte)(i2+26);
               else sbuff2[j+1]=(byte)i2;
            }
            else if (i8==45) sbuff2[j+1]=(byte)42;
            else if (i8==46) sbuff2[j+1]=(byte)45;

            sk=(sk+sr)%7;
         }

         byte[] buff3=new byte[sl];
         if (sl>4) {
            for (j=0;j<sl-4;j++) buff3[j]=(byte)sbuff1[j+4];
         }
         /* check the key's trailing bytes and the host name */

         if (sbuff2[0]==sbuff2[sl>>1] &&
             sbuff2[1+sl]==sbuff2[1] &&
             sbuff2[1+sl+1]==sbuff2[sl>>1] &&
             sbuff2[1+sl+2]==(97+sk) &&
             sbuff2[1+sl+3]==45 &&
             sbuff2[1+sl+4]==(122-sr) &&
             sbuff2[1+sl+5]==(110+sk) &&
             sbuff2[1+sl+6]==sbuff2[1] &&
             sbuff2[1+sl+7]==sbuff2[sl] &&
             (s.equalsIgnoreCase(new String(sbuff1,0))||
              s.equalsIgnoreCase(new String(buff3,0))))
            regok=true;
      }

      // dsrsurl is always built; mouseDown opens it when the copy is unregistered.
      try {
         dsrsurl=new URL("http://"+web_text);
      }
      catch (MalformedURLException ex) {
         dsrsurl=null;
      }
   }

   /**
    * Unregistered copies open dsrsurl in a new window. Registered copies open reglink, if one was
    * given, in regtarget.
    */
   public final boolean mouseDown(Event evt,int x,int y) {
      /* run registration site */
      if (!regok)
         getAppletContext().showDocument(dsrsurl,"_blank");
      else {
         if (inreglink!=null) { 
            if (inregtarget!=null)
               getAppletContext().showDocument(inreglink,inregtarget);
            else
               getAppletContext().showDocument(inreglink);
         }
      }
      return true;
   }

   void readOverText() {
      int fs,fsize;
      String fi;
      String s,fn;

      s=getParameter("overtext");
      // Assigned even when null; drawOverText is reached only when text_overloaded is set.
      overTextString=s;
      if (s!=null) {
         text_overloaded=true;

         // The Color(int) constructor ignores the top byte, so 0xffffffff gives opaque white.
         overTextColor=parseColor("overtextcol",new Color(0xffffffff));
         overTextShadow=parseColor("overtextcols",new Color(0));

         fn=getParameter("overTextFont");
         if (fn==null) fn="Helvetica";

         fs=Font.PLAIN;
         fi=getParameter("overTextStyle");
         if (fi==null) fs=Font.PLAIN;
         else {
            if (fi.equalsIgnoreCase("PLAIN")) fs=Font.PLAIN;
            else if (fi.equalsIgnoreCase("BOLD")) fs=Font.BOLD;
            else if (fi.equalsIgnoreCase("ITALIC")) fs=Font.ITALIC;
            else if (fi.equalsIgnoreCase("BOLD ITALIC")) fs=Font.BOLD+Font.ITALIC;
            else fs=Font.PLAIN;
         }

         fsize=16;
         fi=getParameter("overTextSize");
         if (fi==null) fsize=16;
         else fsize=Integer.parseInt(fi);

         overTextFont=new Font(fn,fs,fsize);
         overMetrics=gc0.getFontMetrics(overTextFont);
         int l=overMetrics.stringWidth(s);
         int l2=overMetrics.getHeight();
         // Half the baseline offset, using the same h/2+h/8 formula as renderText.
         l2=(l2>>1)+(l2>>3);

         s=getParameter("overtextx");
         if (s==null) overTextX=(screen_width>>1)-(l>>1);
         else overTextX=Integer.parseInt(s);

         s=getParameter("overtexty");
         // An explicit y gets l2 added, so the value given sits roughly at the top of the text
         // rather than on its baseline.
         if (s==null) overTextY=(screen_height>>1)-(l2>>1);
         else overTextY=Integer.parseInt(s)+l2;
      }
   }

   String overTextString;
   Font overTextFont;
   Color overTextColor,overTextShadow;
   int overTextX,overTextY;
   FontMetrics overMetrics;

   /**
    * Draws the shadow offset by (1,1) first, then the text in its main colour on top.
    */
   void drawOverText(Graphics g0) {
      g0.setFont(overTextFont);
      g0.setColor(overTextShadow);
      g0.drawString(overTextString,overTextX+1,overTextY+1);
      g0.setColor(overTextColor);
      g0.drawString(overTextString,overTextX,overTextY);
   }

   void readOverImage() {
      String s;

      s=getParameter("OverImage");
      if (s!=null)
         v_image=loadImage(s);
      if (v_image!=null) {
         image_overloaded=true;
         // Sizes are valid here because loadImage waited for the image; the default position
         // centres it.
         v_image_w=v_image.getWidth(this);
         v_image_h=v_image.getHeight(this);
         s=getParameter("OverImageX");
         if (s==null)
            v_image_x=(screen_width>>1)-(v_image_w>>1);
         else v_image_x=Integer.valueOf(s).intValue();
         s=getParameter("OverImageY");
         if (s==null) v_image_y=(screen_height>>1)-(v_image_h>>1);
         else v_image_y=Integer.valueOf(s).intValue();
      }
   }
}
