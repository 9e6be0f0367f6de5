/*
 * Simulates a body moving through a chosen force field. The user places the body with a press,
 * then gives it a push by dragging out a force line that acts for a fixed short time. init reads
 * the applet parameters and builds two off-screen buffers and the control panels. start launches a
 * thread whose run loop calls MoveSprite every sleepTime ms while stop_fl is 0. MoveSprite gets
 * the force from F_Field, steps velocity and position, bounces at the edges and leaves a trail
 * dot. The mouse handlers, buttons and checkboxes share every state field with that thread, and
 * pos_init_fl, inpfdt_fl and stop_fl decide when placing, force drawing and running happen.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

//
//  力積で物体運動。ドラッグで力の向き・大きさが変化。マウスアップで終了。
//

public class Fdt extends	Applet implements Runnable
{
    /**
     * The running simulation thread; run keeps looping only while this still refers to it, so
     * setting it to null ends the loop.
     */
    volatile Thread  th = null;

    //-----重力場フィールド
    int     fl_field = 0;
    /**
     * Exact position in buffer pixels; the integrator works on these floats so that small steps
     * are not lost to rounding.
     */
    float   xxx = 100, yyy = 100;
    /**
     * Integer copy of xxx and yyy, used for drawing, for the force line's start and for the wall
     * tests.
     */
    int     xx = 100, yy = 100;
    /**
     * Latest mouse position, already shifted by 32 px into buffer coordinates by the listeners.
     */
    int     x,y;
    int     lastxx,lastyy;
    /**
     * Velocity in pixels per unit time; changed by the force each step and by each drag impulse in
     * MouseUp.
     */
    float   vx = 0, vy = 0;
    float   m = 0.1f;
    float   dt = 0.05f;
    /**
     * Fixed duration of a dragged impulse, so a drag of length d changes velocity by d * ffdt / m.
     */
    float   ffdt = 0.1f;
    /**
     * Force from F_Field for the current step; MoveSprite divides it by m to get acceleration.
     */
    float   gx = 0, gy = 0;
    float   g = 10.0f;
    /**
     * Field strength used by the single-centre fields; k1 and k2 are the two strengths used for
     * the two-body field.
     */
    float   kk = 100000;
    float   k1 = 100000;
    float   k2 = 50000;
    int     lastx, lasty;
    float   fx, fy;
    /**
     * Centre of the main attracting or repelling body; set only by SetHaikei, so a field must be
     * chosen through SetHaikei before F_Field reads it.
     */
    int     ecx,ecy;
    int     mcx,mcy;
    // -----力積関連変数
    int     inpfdt_fl = 0;
    /**
     * While 1, run skips MoveSprite; written by both the event thread and the simulation thread.
     */
    volatile int stop_fl = 0;
    /**
     * While 1, the next press places the body instead of starting a force drag.
     */
    int     pos_init_fl = 1;
    /**
     * Gates DrawSprite, so no trail dots are drawn before the body has been placed.
     */
    int     sprite_disp_fl = 0;
    /**
     * Milliseconds slept between steps; the Fast and Slow buttons set it to 1 or 15.
     */
    int     sleepTime = 1;
    Image   img;
    boolean firstflag = true;
    
    /**
     * offGraphics0 holds the background, trail dots and force lines; offGraphics1 is the buffer
     * where that picture and the moving sprite are combined before going to the screen.
     */
    Graphics	offGraphics0;
    Graphics	offGraphics1;
    Image	offImage0;
    Image	offImage1;
    
    Dimension   dd;
    int         ww,hh;
    
    //=============
    //  アプレット
    //=============
    
    public void	init()
    {
        img = getImage( getDocumentBase(),"ball.gif");
        
        dd = getSize();
        ww = dd.width;
        hh = dd.height;

        // パラメーター入力
        dt = Integer.parseInt(getParameter("dt"))*0.01f;
        // Parameters are integers scaled here: m "10" gives mass 0.1, and the same 0.01 factor
        // turns dt "5" into 0.05; the field strengths are multiplied by 10000, so m_earth "10"
        // gives 100000. A missing parameter makes parseInt throw.
        m = Integer.parseInt(getParameter("m"))*0.01f;
        g = Integer.parseInt(getParameter("g"));
        kk = Integer.parseInt(getParameter("m_earth"))*10000.0f;
        k1 = kk;
        k2 = Integer.parseInt(getParameter("m_moon"))*10000.0f;
        // Both buffers are 64 px shorter than the applet; update paints them 32 px down, and the
        // mouse listeners subtract 32 so clicks land in buffer coordinates.
        offImage0 = createImage(ww, hh-64);
        offGraphics0 = offImage0.getGraphics();
        offImage1 = createImage(ww, hh-64);
        offGraphics1 = offImage1.getGraphics();

        setBackground(Color.gray);
        setForeground(Color.black);
        offGraphics0.setColor(Color.white);
        offGraphics0.fillRect(0, 0, ww, hh-64);
        offGraphics1.setColor(Color.white);
        offGraphics1.fillRect(0, 0, ww, hh-64);
        repaint();
        
        setLayout(new BorderLayout());
        
        Panel pnl1 = new Panel();     //2線でまとめる
        pnl1.add(new Label("Fdt "));
        Button bt1 = new Button("Reset all");
        pnl1.add(bt1);
        Button bt2 = new Button("Reset position");
        pnl1.add(bt2);
        Button bt3 = new Button("Fast"); 
        pnl1.add(bt3);
        Button bt4 = new Button("Slow");
        pnl1.add(bt4);
        Button bt5 = new Button("Continue"); 
        pnl1.add(bt5);
        Button bt6 = new Button("Stop");
        pnl1.add(bt6);
        pnl1.add(new Label(" By T.Sample"));
        add("South",pnl1);
        
        // All the reset handlers stop the loop, clear the velocity and set pos_init_fl, so the
        // next press places the body again.
        bt1.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                stop_fl = 1;
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                // SetHaikei repaints the background and wipes trails and force lines; Reset
                // position leaves this out, so they stay visible.
                SetHaikei();
                repaint();
            }
            });
        
        bt2.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                stop_fl = 1;
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                repaint();
            }
            });
        
        bt3.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                sleepTime = 1;
            }
            });
        
        bt4.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                sleepTime = 15;
            }
            });
        
        // Continue only clears stop_fl; the body keeps its velocity and position.
        bt5.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                stop_fl = 0;
            }
            });
        
        bt6.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                stop_fl = 1;
            }
            });
        
        CheckboxGroup cg =new CheckboxGroup();    //pnl2 (2線でまとめる)
        Panel pnl2 = new Panel();
        Checkbox cb1 = new Checkbox("無重力",cg,true);
        pnl2.add(cb1);
        Checkbox cb2 = new Checkbox("地上重力",cg,false);
        pnl2.add(cb2);
        Checkbox cb3 = new Checkbox("人工衛星",cg,false);
        pnl2.add(cb3);
        Checkbox cb4 = new Checkbox("中心力(引力)",cg,false);
        pnl2.add(cb4);
        Checkbox cb5 = new Checkbox("中心力(斥力)",cg,false);
        pnl2.add(cb5);
        Checkbox cb6 = new Checkbox("月ロケット",cg,false);
        pnl2.add(cb6);
        add("North",pnl2);
        
        // Each checkbox sets fl_field before calling SetHaikei, because SetHaikei picks the
        // background, the sprite image and the field centres from that value.
        cb1.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                stop_fl = 1;
                fl_field = 0;
                SetHaikei();
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                repaint();
            }
            });
        
        cb2.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                stop_fl = 1;
                fl_field = 1;
                SetHaikei();
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                repaint();
            }
            });
        
        cb3.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                stop_fl = 1;
                fl_field = 2;
                SetHaikei();
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                repaint();
            }
            });
        
        cb4.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                stop_fl = 1;
                fl_field = 3;
                SetHaikei();
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                repaint();
            }
            });
        
        cb5.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                stop_fl = 1;
                fl_field = 4;
                SetHaikei();
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                repaint();
            }
            });
        
        cb6.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                stop_fl = 1;
                fl_field = 5;
                SetHaikei();
                pos_init_fl = 1;
                sprite_disp_fl = 0;
                vx = 0;
                vy = 0;
                lastx = xx;
                lasty = yy;
                repaint();
            }
            });
    }


    public void start()
    {
        // A new thread is made only when none is running, so a repeated start does not launch a
        // second loop.
        if (th == null) {
            th = new Thread(this);
            th.start();
        }
        
        // Listeners are added on the first start only, so an applet started again after stop
        // handles each mouse event once.
        if (!firstflag) {
            return;
        }
        firstflag = false;
        addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                // The y shift of 32 matches the offset at which update paints the buffer.
                x = e.getX(); y = e.getY()-32; MouseDown();
            }
            public void mouseReleased(MouseEvent e){
                x = e.getX(); y = e.getY()-32; MouseUp();
            }
            });
        
        addMouseMotionListener(new MouseMotionAdapter(){
            public void mouseDragged(MouseEvent e){
                x = e.getX(); y = e.getY()-32; MouseMove();
            }
            // Left empty, so only drags with a button held reach MouseMove.
            public void mouseMoved(MouseEvent e){
            }
            });
    }


    public void MouseDown()
    {
        // First press after a reset: puts the body under the cursor, stops the loop and begins a
        // force drag from the new spot, with the line's end equal to its start.
        if (pos_init_fl == 1) {
            stop_fl = 1;
            xxx = x;
            yyy = y;
            xx = x;
            yy = y;
            sprite_disp_fl = 1;
            DrawSprite();
            pos_init_fl = 0;
            inpfdt_fl = 1;
            lastx = x;
            lasty = y;
        }
        // A later press starts a new force drag and stops the motion while the line is drawn.
        if (inpfdt_fl == 0) {
            stop_fl = 1;
            inpfdt_fl = 1;
            offGraphics0.setColor(Color.red);
            // XOR mode means drawing the same line a second time erases it, which lets MouseMove
            // rubber-band the force line without redrawing the background.
            offGraphics0.setXORMode(Color.white);
            offGraphics0.drawLine(xx,yy,x,y);
            offGraphics0.setPaintMode();
            repaint();
            lastx = x;
            lasty = y;
        }
    }


    public void MouseMove()
    {
        if (pos_init_fl == 1) {
            xxx = x;
            yyy = y;
            xx = x;
            yy = y;
            lastx = x;
            lasty = y;
        }
        if (inpfdt_fl == 1) {
            offGraphics0.setColor(Color.red);
            offGraphics0.setXORMode(Color.white);
            // The first draw erases the line to the previous mouse point and the second draws the
            // line to the current one; lastx and lasty then record the end that is now on screen.
            offGraphics0.drawLine(xx,yy,lastx,lasty);
            offGraphics0.drawLine(xx,yy,x,y);
            offGraphics0.setPaintMode();
            repaint();
            lastx = x;
            lasty = y;
        }
    }


    public void MouseUp()
    {
        int xx1=0,yy1=0,xx2=0,yy2=0;
        float theta = 0,ap = 0,lx = 0,ly = 0;
        
        if(inpfdt_fl == 1) {
            offGraphics0.setColor(Color.red);   //力の線をXORで描き直す
            offGraphics0.setXORMode(Color.white);
            // The two identical XOR draws cancel each other, so the line already drawn to lastx
            // and lasty is left on the buffer as a record of the push.
            offGraphics0.drawLine(xx,yy,lastx,lasty);
            offGraphics0.drawLine(xx,yy,lastx,lasty);
            offGraphics0.setPaintMode();
            repaint();
            
            // The drag vector is the force and ffdt its duration; with m 0.1 and ffdt 0.1, a 50 px
            // drag to the right adds 50 to vx.
            fx = lastx - xx;
            fy = lasty - yy;
            vx = vx + fx * ffdt / m;
            vy = vy + fy * ffdt / m;

            // 矢印の頭を描く
            if (lastx!=xx) {
                lx = lastx - xx;
                ly = lasty - yy;
                // atan only gives angles between -90 and 90 degrees, so lines pointing left get
                // about 180 degrees added.
                theta = (float) Math.atan(ly/lx);
                if(lastx<xx) {
                    theta += 3.14f;
                }
                // ap is close to 150 degrees, so the head's two strokes run back from the tip; for
                // a line pointing right, theta is 0 and the ends come out at (lastx-4, lasty+3)
                // and (lastx-4, lasty-3).
                ap = (float) (((180.0 - 30.0) / 360.0) * (2*3.14));
                xx1 = lastx + (int) Math.round(5.0 * Math.cos(theta + ap));
                yy1 = lasty + (int) Math.round(5.0 * Math.sin(theta + ap));
                xx2 = lastx + (int) Math.round(5.0 * Math.cos(theta - ap));
                yy2 = lasty + (int) Math.round(5.0 * Math.sin(theta - ap));
            }
            // Vertical lines are handled apart because ly/lx would divide by zero; with ap near 30
            // degrees, a downward line gets ends at (lastx-2, lasty-4) and (lastx+2, lasty-4).
            if((lastx==xx)&&(lasty!=yy)) {
                ap = (float) ((30.0 / 360.0) * (2*3.14));
                if(lasty>yy) {
                    xx1 = lastx - (int) Math.round(5.0 * Math.sin(ap));
                    yy1 = lasty - (int) Math.round(5.0 * Math.cos(ap));
                    xx2 = lastx + (int) Math.round(5.0 * Math.sin(ap));
                    yy2 = lasty - (int) Math.round(5.0 * Math.cos(ap));
                }
                if(lasty<yy) {
                    xx1 = lastx + (int) Math.round(5.0 * Math.sin(ap));
                    yy1 = lasty + (int) Math.round(5.0 * Math.cos(ap));
                    xx2 = lastx - (int) Math.round(5.0 * Math.sin(ap));
                    yy2 = lasty + (int) Math.round(5.0 * Math.cos(ap));
                }
            }
            // A zero-length drag draws a head of zero size.
            if((lastx==xx)&&(lasty==yy)) {
                xx1 = lastx; yy1 = lasty; xx2 = lastx; yy2 = lasty;
            }
            offGraphics0.setColor(Color.red);
            offGraphics0.setXORMode(Color.white);
            offGraphics0.drawLine(lastx,lasty,xx1,yy1);
            offGraphics0.drawLine(lastx,lasty,xx2,yy2);
            offGraphics0.setPaintMode();
            repaint();
        }
        
        // Cleared on every release, so a press without a drag still resumes the motion.
        inpfdt_fl = 0;
        stop_fl = 0;
    }


    public void	run()
    {
        Thread    thisThread = Thread.currentThread();
        
        // Exits once stop sets th to null or a newer thread replaces it.
        while (th == thisThread) {
            if (stop_fl == 0) {
                MoveSprite();
            }
            try {
                Thread.sleep(sleepTime); // 少し休む
            } catch(InterruptedException  e){}
        }
    }
    
    
    public void stop()
    {
        if(th != null){
            th = null;
        }
    }
    
    
    public void	paint(Graphics g)
    {
        // Routed through update, which draws the whole buffer, so the screen is not cleared first.
        update(g);
    }
    
    // オフスクリーンイメージを画面に書き出す。
    public void update(Graphics g)
    {
        // The sprite goes only into offImage1, which is rebuilt from offImage0 each time, so the
        // moving ball leaves no copies; only DrawSprite's dots stay.
        offGraphics1.drawImage(offImage0,0,0,this);
        // The sprite is drawn 8 px up and left of the body's position.
        offGraphics1.drawImage(img,xx-8,yy-8,this);
        g.drawImage(offImage1,0,32,this);
    }
    
    
    public void MoveSprite()
    {
        F_Field();
        lastxx = xx;
        lastyy = yy;
        
		// 運動方程式
        vx = vx + gx * dt / m;
        vy = vy + gy * dt / m;
        xxx = xxx + vx * dt;
        yyy = yyy + vy * dt;
        xx = (int) xxx;
        yy = (int) yyy;
        // A wall puts both the pixel copy and xxx/yyy on its edge and reverses the velocity.
        if(xx<0) { xx = 0; xxx = 0; vx = -vx; }
        if(xx>ww) { xx = ww; xxx = ww; vx = -vx; }
        if(yy<0) { yy = 0; yyy = 0; vy = -vy; }
        // The lower wall is the buffer height, hh-64, not the applet height.
        if(yy>(hh-64)) { yy = (hh-64); yyy = (hh-64); vy = -vy; }
        
        DrawSprite();
    }
    
    // 軌跡を点で残す
    public void	DrawSprite()
    {
        // Stays off until the first placement press, so a reset shows no trail until the body is
        // placed again.
        if (sprite_disp_fl==0) {
            return;
        }
        offGraphics0.setColor(Color.darkGray);
        // A zero-length line draws one pixel, adding one trail dot per step.
        offGraphics0.drawLine(xx,yy,xx,yy);
        repaint();
    }
    
    
    public void	F_Field()    //フォースフィールド場
    {
        float lx,ly,rr;
        // Each field is a force proportional to m, so the acceleration does not depend on the
        // mass.
        switch(fl_field) {
            case 0:
                gx = 0;
                gy = 0;
                break;
            case 1:
                gx = 0;
                gy = m * g;
                break;
            case 2:   //人工衛星
                lx = xxx - ecx;
                ly = yyy - ecy;
                rr = (float) Math.sqrt(lx*lx+ly*ly);
                // The central fields follow kk / r squared; with kk 100000 at r 100 px the
                // acceleration is 10. Inside 75 px, the radius at which SetHaikei draws the earth
                // image, the body is held still.
                if(rr>75) {
                    gx = - kk * m * lx / (rr * rr * rr);
                    gy = - kk * m * ly / (rr * rr * rr);
                } else {
                    gx = 0;
                    gy = 0;
                    // Zeroing the velocity every step keeps the body resting where it reached the
                    // centre body.
                    vx = 0; vy = 0;
                }
                break;
            case 3:   //引力ミニ天体
                lx = xxx - ecx;
                ly = yyy - ecy;
                rr = (float) Math.sqrt(lx*lx+ly*ly);
                if(rr>16) {
                    gx = - kk * m * lx / (rr * rr * rr);
                    gy = - kk * m * ly / (rr * rr * rr);
                } else {
                    gx = 0;
                    gy = 0;
                    vx = 0;
                    vy = 0;
                }
                break;
            case 4:   //斥力ミニ天体
                lx = xxx - ecx;
                ly = yyy - ecy;
                rr = (float) Math.sqrt(lx*lx+ly*ly);
                if(rr>8) {
                    // Same law with the sign flipped, pushing the body away from the centre.
                    gx = kk * m * lx / (rr * rr * rr);
                    gy = kk * m * ly / (rr * rr * rr);
                } else {
                    gx = 0;
                    gy = 0;
                    vx = 0;
                    vy = 0;
                }
                break;
            case 5:   //月ロケット
                float r1x = xxx - ecx;
                float r1y = yyy - ecy;
                float r1 = (float) Math.sqrt(r1x*r1x+r1y*r1y);
                float r2x = xxx - mcx;
                float r2y = yyy - mcy;
                float r2 = (float) Math.sqrt(r2x*r2x+r2y*r2y);
                // The cutoffs 16 and 8 match the image offsets SetHaikei uses for the earth and
                // moon; touching either one stops the body.
                if(r1>16&&r2>8) {
                    gx = -k1 * m * r1x / (r1 * r1 * r1) - k2 * m * r2x / (r2 * r2 * r2);
                    gy = -k1 * m * r1y / (r1 * r1 * r1) - k2 * m * r2y / (r2 * r2 * r2);
                } else {
                    gx = 0;
                    gy = 0;
                    vx = 0;
                    vy = 0;
                }
                break;
        }
    }
    
    
    public void SetHaikei()
    {
        Image imgEarth,imgMoon;
        
        switch (fl_field) {
            case 0:
                offGraphics0.setColor(Color.white);
                offGraphics0.fillRect(0, 0, ww, hh-64);
                img = getImage( getDocumentBase(),"ball.gif");
                break;
            case 1:
                offGraphics0.setColor(Color.white);
                offGraphics0.fillRect(0, 0, ww, hh-64);
                img = getImage( getDocumentBase(),"ball.gif");
                break;
            case 2: // 人工衛星
                // The centre is placed at the middle of the buffer, not of the whole applet.
                ecx = ww / 2; ecy = (hh-64)/2;
                offGraphics0.setColor(Color.black);
                offGraphics0.fillRect(0, 0, ww, hh-64);
                img = getImage( getDocumentBase(),"apollo.gif");
                imgEarth = getImage( getDocumentBase(),"earth150.jpg");
                offGraphics0.drawImage(imgEarth,ecx-75,ecy-75,this);
                break;
            case 3: // ミニ天体(引力)
                ecx = ww / 2; ecy = (hh-64)/2;
                offGraphics0.setColor(Color.black);
                offGraphics0.fillRect(0, 0, ww, hh-64);
                img = getImage( getDocumentBase(),"apollo.gif");
                imgEarth = getImage( getDocumentBase(),"earth32.gif");
                offGraphics0.drawImage(imgEarth,ecx-16,ecy-16,this);
                break;
            case 4:
                ecx = ww / 2; ecy = (hh-64)/2;
                offGraphics0.setColor(Color.white);
                offGraphics0.fillRect(0, 0, ww, hh-64);
                img = getImage( getDocumentBase(),"ball.gif");
                imgEarth = getImage( getDocumentBase(),"ball.gif");
                offGraphics0.drawImage(imgEarth,ecx-8,ecy-8,this);
                break;
            case 5:
                // The earth sits a third of the way across and the moon two thirds, both at half
                // the buffer height.
                ecx = ww / 3; ecy = (hh-64)/2;
                mcx = ww*2 / 3; mcy = (hh-64)/2;
                offGraphics0.setColor(Color.black);
                offGraphics0.fillRect(0, 0, ww, hh-64);
                img = getImage( getDocumentBase(),"apollo.gif");
                imgEarth = getImage( getDocumentBase(),"earth32.gif");
                offGraphics0.drawImage(imgEarth,ecx-16,ecy-16,this);
                imgMoon = getImage( getDocumentBase(),"moon16.gif");
                offGraphics0.drawImage(imgMoon,mcx-8,mcy-8,this);
                break;
        }
    }

}
