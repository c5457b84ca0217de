/*
 * Runs a full-screen Processing sketch that compares a chosen background photo with every other
 * image in its directory, one image per frame, and blends the pixels that differ into a growing
 * composite. draw() picks one of four screens from shared state: with no Collapse it shows the
 * directory picker, with publish set the upload form, with result set the upload outcome, and
 * otherwise the animation with its side panel. ControlP5 calls the method named after each widget,
 * and those methods change settings on the shared Collapse, which usually restart it from its
 * first step. Each screen builds its widgets once, when one of its own widgets is found missing,
 * after removing the groups the animation panel creates. Collapse keeps all per-run state: the
 * running output, an optional window of accumulators, and per-pixel sums for averaging.
 */
import controlP5.Button;
import controlP5.CheckBox;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.DropdownList;
import controlP5.RadioButton;
import controlP5.Slider;
import controlP5.Textfield;
import controlP5.Textlabel;

import fullscreen.SoftFullScreen;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class collapsus extends PApplet {

PApplet papplet = this;
ControlP5 cp5;
SoftFullScreen fs;
/**
 * Display size captured in setup; every widget and image position below is computed from these two
 * values.
 */
int screenWidth, screenHeight;

/**
 * Sizes the canvas to the whole display before entering soft full screen. It then scans the
 * bundled sample directory with no preselected file, so the first file there that loads becomes
 * the background.
 */
public void setup() {
  screenWidth = displayWidth;
  screenHeight = displayHeight;
  size(screenWidth,screenHeight, JAVA2D);
  fs = new SoftFullScreen(this);
  fs.enter();
  cp5 = new ControlP5(this);
  cp5.setFont(1);
  setupDirSelector(dataPath("sample"), null);
}

/**
 * Screen flags that draw() checks in this order after cl: publish shows the form and result the
 * upload outcome. success holds what submitBtn last got back from the server.
 */
boolean publish = false;
boolean result = false;
boolean success = false;

Collapse cl;

/**
 * Pause tracking: armMouse marks one frame of mouse movement, and prevMousemove holds the millis()
 * of later movement, or 0 when no pause is running.
 */
boolean armMouse = false;
int prevMousemove = 0;

public void draw() {
  if(cl == null) {
    drawDirSelector();
    return;
  }
  if(publish) {
    drawPublishForm();
    return;
  }
  if(result) {
    drawResultScreen();
    return;
  }
  // A single moving frame only arms, and the next still frame disarms again, so one-frame jitter
  // never pauses. A second moving frame in a row stores the time, and each further moving frame
  // refreshes it. Example: the mouse moves on two frames ending at 5000 ms and then stops; frames
  // stay frozen until 6000 ms, then the stamp clears and stepping resumes.
  if(mouseX == pmouseX && mouseY == pmouseY){
    armMouse = false;
  } else { 
    if(prevMousemove <= 0 && !armMouse) {
      armMouse = true;
    }else{
      prevMousemove = millis();
    }
  }
  boolean advance = true;
  if(prevMousemove > 0) {
    if(millis()-prevMousemove < 1000){
      advance = false;
    }else{
      prevMousemove = 0;
      armMouse = false;
    }
  }
  // After the last image next() changes nothing, so the finished result just keeps being redrawn.
  if(advance) {
    cl.next();
  }
  cl.draw();
  drawUI();
}

/**
 * Picker state: the base image, thumbnails of up to three comparison images, and the paths of all
 * comparison images, which become the Collapse file list.
 */
PImage baseImg;
PImage[] previewImg = new PImage[3];
ArrayList blendImgFn = new ArrayList();

/**
 * Returns false only when the directory can't be listed, since File.list gives null then. A base
 * that fails to load still returns true and leaves the start button locked.
 */
public boolean setupDirSelector(String dir, String defFile) {
  String[] filenames = new File(dir).list();
  if(filenames == null) {
    println("Cannot open directory "+dir);
    return false;
  }
  // Cleared first so a rescan never keeps the previous directory's base, thumbnails or paths.
  baseImg = null;
  for(int i=0;i<previewImg.length;i++) {
    previewImg[i] = null;
  }
  blendImgFn.clear();
  // File.list gives no guaranteed order, so without a preselected file the base chosen depends on
  // the file system.
  for(int i=0;i<filenames.length;i++) {
    if((defFile == null) && (baseImg == null)) {        // no file preselected, so use the first file in the directory that loads instead. if a file fails to load, just move on to the next one.
      PImage img = loadImage(dir+"/"+filenames[i]);
      if(img != null) {
        baseImg = img;        
      }
    }else if((defFile != null) && (defFile.equals(filenames[i]))) {
      PImage img = loadImage(dir+"/"+filenames[i]);
      if(img != null) {
        baseImg = img;        
      }else{
        println("Cannot load background "+dir+"/"+filenames[i]);
      }
    } else {
      // Each file other than the base ends up here, and only gif, jpg, tga and png in any case
      // join the comparison list. With no preselection, a file that failed as the base was already
      // passed over and never becomes a comparison image.
      int dot = filenames[i].lastIndexOf('.');
      if(dot != -1) {
        String ext = filenames[i].substring(dot+1).toLowerCase();
        if(ext.equals("gif") || ext.equals("jpg") || ext.equals("tga") || ext.equals("png")) {
          blendImgFn.add(dir+"/"+filenames[i]);
          // The first three comparison images fill the thumbnail slots; later ones only add to the
          // count.
          for(int p=0; p<previewImg.length; p++) {
            if(previewImg[p] == null) {
              previewImg[p] = loadImage(dir+"/"+filenames[i]);
              break;
            }
          }
        }
      }
    }
  }
  return true;
}

/**
 * Redrawn every frame: the base thumbnail on top, the three previews below, each offset by 10
 * pixels, and the number of comparison images.
 */
public void drawDirSelector() {
  background(0);
  
  fill(0); stroke(255);
  rect(screenWidth*0.3f, screenHeight*0.35f - 32, 86, 65);
  if(baseImg != null)
    image(baseImg, screenWidth*0.3f+1, screenHeight*0.35f - 32+1, 85, 64);
  for(int p=0; p<previewImg.length; p++) {
    rect(screenWidth*0.3f+p*10, screenHeight*0.55f - 25+p*10, 66, 50);
    if(previewImg[p] != null)
      image(previewImg[p], screenWidth*0.3f+p*10+1, screenHeight*0.55f - 25+p*10+1, 65, 49);
  }
  
  fill(255); stroke(0); textAlign(RIGHT);
  text(blendImgFn.size()+" total", screenWidth*0.3f+66+20, screenHeight*0.55f+66);
  
  // A missing dirSelectorBtn means the picker widgets aren't built yet, so the groups made by
  // drawUI are removed and the picker buttons added. Later frames skip this block.
  if(cp5.get("dirSelectorBtn") == null) {
      cp5.remove(this);
      if (cp5.getGroup("blendModeLst") != null) { cp5.getGroup("blendModeLst").remove(); }
      if (cp5.getGroup("startFrameLst") != null) { cp5.getGroup("startFrameLst").remove(); }
      if (cp5.getGroup("useWindowRb") != null) { cp5.getGroup("useWindowRb").remove(); }
      if (cp5.getGroup("outputRb") != null) { cp5.getGroup("outputRb").remove(); }

    cp5.addButton("dirSelectorBtn").setCaptionLabel("Select a different background image").setPosition(screenWidth*0.5f, screenHeight*0.35f - 32).setSize(210,20);

    cp5.addButton("startBtn").setCaptionLabel("Start >").setPosition(screenWidth*0.5f, screenHeight*0.55f - 25+25).setSize(88,20).getCaptionLabel().align(CENTER, CENTER);
  }
  
  // Start needs a loaded base and at least one comparison path; otherwise there would be nothing
  // to compare.
  if((baseImg != null) && (blendImgFn.size() >= 1)) {
    cp5.getController("startBtn").unlock();
  }else{
    cp5.getController("startBtn").lock();
  }
  
  textAlign(LEFT);
  text("All other images in the directory will be used for comparison", screenWidth*0.5f, screenHeight*0.35f - 32+40);
  
  textAlign(RIGHT);
  text("Collapsus 1.0", screenWidth-20, screenHeight-20);
}

/**
 * selectInput opens the file dialog and later calls dirSelected by name with the chosen file.
 */
public void dirSelectorBtn() {
  selectInput("Select a background image", "dirSelected");
}

/**
 * img is null when the dialog is cancelled, and the current selection stays. Otherwise the chosen
 * file's folder is rescanned with that file as base, so the files next to it become the comparison
 * set.
 */
public void dirSelected(File img) {
  if (img != null) {
    setupDirSelector(img.getParent(), img.getName());
  }
}

/**
 * A non-null cl switches draw() to the animation on the next frame.
 */
public void startBtn() {
  cl = new Collapse(baseImg, blendImgFn);
}

public void drawPublishForm() {
  background(0);
  
  // submitBtn marks the form as built. The fields keep their typed text across frames because they
  // are created only once.
  if(cp5.get("submitBtn") == null) {
    cp5.remove(this);
    if (cp5.getGroup("blendModeLst") != null) { cp5.getGroup("blendModeLst").remove(); }
    if (cp5.getGroup("startFrameLst") != null) { cp5.getGroup("startFrameLst").remove(); }
    if (cp5.getGroup("useWindowRb") != null) { cp5.getGroup("useWindowRb").remove(); }
    if (cp5.getGroup("outputRb") != null) { cp5.getGroup("outputRb").remove(); }
    

    cp5.addTextfield("author").setPosition(screenWidth/2+50, screenHeight/2-200).setSize(200,16).setFocus(true);
    cp5.addCheckBox("showAuthor").setPosition(screenWidth/2+50, screenHeight/2-150).addItem("Show name on site beneath image for credit", 0).activate(0);
    cp5.addTextfield("title").setPosition(screenWidth/2+50, screenHeight/2-100).setSize(200,16).setLabel("Image title");
    cp5.addTextfield("location").setPosition(screenWidth/2+50, screenHeight/2-50).setSize(200,16);
    cp5.addTextfield("camera").setPosition(screenWidth/2+50, screenHeight/2).setSize(200,16).setLabel("Camera / Imaging Device Used");
    cp5.addTextfield("email").setPosition(screenWidth/2+50, screenHeight/2+50).setSize(200,16).setLabel("Email address");
    cp5.addCheckBox("newsletter").setPosition(screenWidth/2+50, screenHeight/2+100).addItem("I would like to receive updates via email about Collapsus", 0);
    cp5.addTextlabel("note").setText("IMAGES CREATED WITH 'COLLAPSUS' WILL ALWAYS BE OWNED BY YOU. BY PUBLISHING TO THE COLLAPSUS WEBSITE, YOU ARE GIVING US PERMISSION TO DISPLAY YOUR WORK ON THE SITE. FROM JUNE 9, 2012 UNTIL SEPTEMBER 16, 2012, THE PHOTOGRAPHS THAT ARE SUBMITTED AND ARE FEATURED WILL BE SCREENED ON ROTATING ON A MONITOR AT THE DOCUMENTA(13) EXHIBITION IN KASSEL, GERMANY.").setPosition(screenWidth/2+50, screenHeight/2+150).setSize(screenWidth/2-150,screenHeight/2-100).setMultiline(true).setFont(1);
    cp5.addButton("submitBtn").setCaptionLabel("Submit").setPosition(screenWidth/2+50, screenHeight/2+225).setSize(100,20);
  }
    // The preview is scaled so its longer side is 400 pixels. Example: 800x600 gives aspect 1.333
    // and a 400x300 preview; a 600x800 portrait gives 300x400.
    PImage img = cl.out;
    float aspect = (float)img.width / (float)img.height;
    int targWidth, targHeight;
    if(img.width < img.height) {
      targHeight = 400;
      targWidth = (int) (targHeight * aspect);
    } else {
      targWidth = 400;
      targHeight = (int) (targWidth / aspect);
    }
    image(img, screenWidth/2 - 450, screenHeight/2 - 200, targWidth, targHeight);
}

/**
 * Saves the output and posts it with the form fields as multipart/form-data. It then moves to the
 * result screen whatever the outcome.
 */
public void submitBtn() {
  String uploadFilename = ".upload.png";
  // The previous upload file is deleted first, so a failed save can't leave an older image to be
  // read back and sent.
  new File(savePath(uploadFilename)).delete();
  cl.out.save(savePath(uploadFilename));
  // loadBytes reads back the PNG just saved; null means nothing was saved, and the method returns
  // with the form still showing.
  byte[] imgbyte = loadBytes(uploadFilename);
  if(imgbyte == null)
    return;
  // This local flag is copied to the field only at the end, after the request has finished.
  boolean success = false;
  
    String attachmentName = "image";
    String attachmentFileName = "image.png";
    String crlf = "\r\n";
    String twoHyphens = "--";
    // Separates the body parts: each part opens with two hyphens plus this boundary, and the
    // closing delimiter adds two trailing hyphens.
    String boundary =  "AXi93A";
    try {
      URL connectURL = new URL("http://imagegallery.example/upload.php");
      URLConnection uc = connectURL.openConnection();
      // Enabling output gives the request a body; for an http URL the connection then sends a
      // POST.
      uc.setDoOutput(true);
      uc.setDoInput(true);
      uc.setUseCaches(false);
      uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      
      DataOutputStream request = new DataOutputStream(uc.getOutputStream());
      
      Textfield author = (Textfield)(cp5.get("author"));
      // Each form field goes out as its own part: a delimiter line, a Content-Disposition header
      // naming the field, a blank line, then the text.
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"author\"" + crlf+crlf);
      request.writeBytes(author.getText() + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      CheckBox showAuthor = (CheckBox)(cp5.get("showAuthor"));
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"show_author\"" + crlf+crlf);
      // Checkbox item 0 is sent as 1 when ticked, else 0.
      if(showAuthor.getState(0))
        request.writeBytes("1" + crlf);
      else
        request.writeBytes("0" + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      Textfield title = (Textfield)(cp5.get("title"));
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"title\"" + crlf+crlf);
      request.writeBytes(title.getText() + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      Textfield location = (Textfield)(cp5.get("location"));
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"location\"" + crlf+crlf);
      request.writeBytes(location.getText() + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      Textfield camera = (Textfield)(cp5.get("camera"));
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"camera\"" + crlf+crlf);
      request.writeBytes(camera.getText() + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      Textfield comments = (Textfield)(cp5.get("location"));
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"location\"" + crlf+crlf);
      request.writeBytes(comments.getText() + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      Textfield email = (Textfield)(cp5.get("email"));
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"email\"" + crlf+crlf);
      request.writeBytes(email.getText() + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      CheckBox newsletter = (CheckBox)(cp5.get("newsletter"));
      request.writeBytes(twoHyphens + boundary + crlf);
      request.writeBytes("Content-Disposition: form-data; name=\"newsletter\"" + crlf+crlf);
      if(newsletter.getState(0))
        request.writeBytes("1" + crlf);
      else
        request.writeBytes("0" + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      
      request.writeBytes(twoHyphens + boundary + crlf);
      // The image part carries a filename and a Content-Type so the server treats it as a file
      // upload. The PNG bytes follow unencoded.
      request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=" + attachmentFileName + crlf
          + "Content-Type: image/png"+ crlf
          + "Content-Transfer-Encoding: binary"+ crlf
          + crlf);

      // write raw bytes of image
      request.write(imgbyte,0, imgbyte.length);
      
      request.writeBytes(crlf);
      request.writeBytes(twoHyphens + boundary + twoHyphens + crlf + crlf);

      // Flushing and closing the stream completes the body before the response is read.
      request.flush();
      request.close();
      
      // Any non-empty first line of the response counts as success. An empty reply, or an
      // exception while sending or reading, leaves success false.
      try {
        // read returned string
        BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
        String resp = br.readLine();
        br.close();
        if(resp != null && resp.length() > 0) {
          success = true;
          println("Server returned "+resp);
        }
      }
      catch(Exception e) { e.printStackTrace(); }
    } catch(Exception e) {
        e.printStackTrace();
    }
    
  // The upload copy stays on disk after a failure, so the image is still available.
  if(success) {
    new File(savePath(uploadFilename)).delete();
  }
  publish = false;
  result = true;
  // The qualified name reaches the field that the local success hides.
  collapsus.this.success = success;
}

public void drawResultScreen()
{
  background(0);

   // backBtn2 marks the result screen as built. Besides the panel groups, the publish form's two
   // checkboxes are removed here.
   if(cp5.get("backBtn2") == null) {
      cp5.remove(this);
      if (cp5.getGroup("blendModeLst") != null) { cp5.getGroup("blendModeLst").remove(); }
      if (cp5.getGroup("startFrameLst") != null) { cp5.getGroup("startFrameLst").remove(); }
      if (cp5.getGroup("useWindowRb") != null) { cp5.getGroup("useWindowRb").remove(); }
      if (cp5.getGroup("outputRb") != null) { cp5.getGroup("outputRb").remove(); }
      if (cp5.getGroup("showAuthor") != null) { cp5.getGroup("showAuthor").remove(); }
      if (cp5.getGroup("newsletter") != null) { cp5.getGroup("newsletter").remove(); }
    cp5.addButton("backBtn2").setCaptionLabel("Back").setPosition(screenWidth/2+50, screenHeight/2+90).setSize(100,20);
  }

  textAlign(LEFT);
  fill(255);
  noStroke();

  if(success) {
     text("Success", screenWidth/2+50, screenHeight/2);
     text("Thanks for uploading your image to http://imagegallery.example/.", screenWidth/2+50, screenHeight/2+50);
  }
  else {
    text("Error", screenWidth/2+50, screenHeight/2);
    text("Something went wrong uploading your image. Please try again later or manually send us the image by email.", screenWidth/2+50, screenHeight/2+50);
  }
}

/**
 * Dropping cl and the result returns draw() to the directory screen, so a new Start animates again.
 */
public void backBtn2()
{
  cl = null;
  result = false;
}

/**
 * Draws the 140-pixel panel on the right over the image and builds its widgets once. Each frame it
 * then syncs the average button, the captions and the progress text with cl.
 */
public void drawUI() {
  fill(0,0,0,200); noStroke();
  rect(screenWidth-140,0,140,screenHeight);
  
  if(cp5.get("backBtn") == null) {
      cp5.remove(this);
      if (cp5.getGroup("blendModeLst") != null) { cp5.getGroup("blendModeLst").remove(); }
      if (cp5.getGroup("startFrameLst") != null) { cp5.getGroup("startFrameLst").remove(); }
      if (cp5.getGroup("useWindowRb") != null) { cp5.getGroup("useWindowRb").remove(); }
      if (cp5.getGroup("outputRb") != null) { cp5.getGroup("outputRb").remove(); }
      cp5.addTextlabel("completeLabel").setText("0%").setPosition(20,screenHeight-25);

    cp5.addButton("avgBtn").setCaptionLabel("Show Average").setPosition(screenWidth-120,207).setSize(100,20).getCaptionLabel().align(CENTER, CENTER);
    cp5.addButton("backBtn").setCaptionLabel("Back").setPosition(screenWidth-120,screenHeight-120).setSize(100,20).getCaptionLabel().align(CENTER, CENTER);
    cp5.addButton("saveBtn").setCaptionLabel("Save image").setPosition(screenWidth-120,screenHeight-80).setSize(100,20).getCaptionLabel().align(CENTER, CENTER);
    cp5.addButton("uploadBtn").setCaptionLabel("Submit image").setPosition(screenWidth-120,screenHeight-40).setSize(100,20).getCaptionLabel().align(CENTER, CENTER);
    cp5.addTextlabel("outputLabel").setText("OUTPUT").setPosition(screenWidth-120, 354);
    cp5.addRadioButton("outputRb")
       .setPosition(screenWidth-120,375)
       .setSize(10,9)
       .addItem("INDIVIDUAL FRAMES",0);
    cp5.addTextlabel("useWindowRbLabel").setText("LOOK AT").setPosition(screenWidth-120, 270);
    cp5.addRadioButton("useWindowRb")
       .setPosition(screenWidth-120,291)
       .setSize(10,9)
       .addItem("ALL IMAGES",0)
       .addItem("A NUMBER AT A TIME",1)
       .activate(0);
   // Window size for A NUMBER AT A TIME, from 2 to 100 images; it takes effect only while that
   // option is active.
   cp5.addSlider("windowSlider").setPosition(screenWidth-120,312).setRange(2,100).setSize(100,20).setValue(2).getCaptionLabel().hide();
    cp5.addTextlabel("threshSliderLabel").setText("THRESHOLD").setPosition(screenWidth-120, 81);
    // The range 0 to 765 is the largest sum of red, green and blue differences that comparePixels
    // can produce. The slider starts at cl's current threshold.
    cp5.addSlider("threshSlider").setPosition(screenWidth-120,102).setRange(0,255*3).setSize(100,20).setValue(cl.getThresh()).getCaptionLabel().hide();

    cp5.addTextlabel("blendModeLstLabel").setText("BLEND USING").setPosition(screenWidth-120, 144);
    // Items carry their index as value. controlEvent looks up the item text, and setBlendMode
    // lowercases it to match the names blendPixels tests.
    DropdownList blendModes = cp5.addDropdownList("blendModeLst").setPosition(screenWidth-120,186).setSize(100,(screenHeight-180) - 20 - 20).setBarHeight(20).setItemHeight(20);
    blendModes.captionLabel().set("Blend mode");
    blendModes.captionLabel().style().marginTop = 6;
    // The entry equal to cl's current mode is preselected, so a rebuilt panel shows the active
    // setting.
    String[] bml = cl.blendModes();
    for(int i=0;i<bml.length;i++) {
      blendModes.addItem(bml[i], i);
      if(bml[i].equals(cl.getBlendMode()))
        blendModes.setIndex(i);
    }

    cp5.addTextlabel("startFrameLstLabel").setText("START WITH").setPosition(screenWidth-120, 20);
    DropdownList startModes = cp5.addDropdownList("startFrameLst").setPosition(screenWidth-120,60).setSize(100,(screenHeight-60) - 20 - 20).setBarHeight(20).setItemHeight(20);
    startModes.captionLabel().set("Start with");
    startModes.captionLabel().style().marginTop = 6;
    // Captions differ in case from the stored modes. setFirstFrame lowercases them, so "50% Grey"
    // is stored and compared as "50% grey".
    startModes.addItem("Black", 0);
    if(cl.getFirstFrame().equals("black"))
      startModes.setIndex(0);
    startModes.addItem("50% Grey", 1);
    if(cl.getFirstFrame().equals("50% grey"))
      startModes.setIndex(1);
    startModes.addItem("White", 2);
    if(cl.getFirstFrame().equals("white"))
      startModes.setIndex(2);
    startModes.addItem("Background", 3);
    if(cl.getFirstFrame().equals("background"))
      startModes.setIndex(3);
    startModes.addItem("Alpha", 4);
    if(cl.getFirstFrame().equals("alpha"))
      startModes.setIndex(4);
  }
  // Hidden while cl is averaging. Any reset caused by another setting ends averaging and shows the
  // button again.
  Button sb = (Button)(cp5.get("avgBtn"));
  if(cl.isAvg()) {
    sb.setVisible(false);
  }
  else {
    sb.setVisible(true);
  }
  // "Done" stays while the frames are paused.
  sb = (Button)(cp5.get("saveBtn")); if(prevMousemove == 0) sb.setCaptionLabel("Save image");
  sb = (Button)(cp5.get("uploadBtn")); sb.setCaptionLabel("Submit image");
  Textlabel tl = (Textlabel)(cp5.get("completeLabel")); tl.setText(cl.getProgressString());
}

// ui events
public void controlEvent(ControlEvent theEvent) {
  if (theEvent.getName().equals("blendModeLst")) {
    DropdownList dl = (DropdownList)(theEvent.getGroup());
    if(cl != null) {
      cl.setBlendMode(dl.getItem((int)dl.getValue()).getText());
      cl.reset();
    }
  }
  if (theEvent.getName().equals("startFrameLst")) {
    DropdownList dl = (DropdownList)(theEvent.getGroup());
    if(cl != null) {
      cl.setFirstFrame(dl.getItem((int)dl.getValue()).getText());
      cl.reset();
    }
  }
}
/**
 * Ignored before a Collapse exists; otherwise the new threshold applies from a restarted run.
 */
public void threshSlider(float val) {
  if(cl != null) {
    cl.setThresh((int)val);
    cl.reset();
  }
}
/**
 * 0 means no window, so every difference builds up in one image. 1 takes the window size from the
 * slider. Any other value reactivates ALL IMAGES so one option stays chosen.
 */
public void useWindowRb(int val) {
  if(val == 0) {
    cl.setWindow(0);
  }else if(val == 1) {
    Slider ws = (Slider)(cp5.get("windowSlider"));
    cl.setWindow((int)ws.getValue());
  }else{
    RadioButton ub = (RadioButton)(cp5.get("useWindowRb"));
    ub.activate(0);
  }
}
/**
 * Slider moves matter only while A NUMBER AT A TIME is active, which is radio value 1.
 */
public void windowSlider(float val) {
  RadioButton ub = (RadioButton)(cp5.get("useWindowRb"));
  if(ub.getValue() == 1) {
    cl.setWindow((int)val);
  }
}
/**
 * 0 saves each step as a TGA file, and 1 passes the reciprocal of the fps slider's value. Any
 * other value turns saving off. setOutput restarts the run only when something differs.
 */
public void outputRb(int val) {
  if(val == 0) {
    cl.setOutput(true, false, 0);
  }else if(val == 1) {
    Slider fps = (Slider)(cp5.get("fpsSlider"));
    cl.setOutput(false, true, 1/fps.getValue());
  }else{
    cl.setOutput(false, false, 0);
  }
}
public void fpsSlider(float val) {
  RadioButton ob = (RadioButton)(cp5.get("outputRb"));
  if(ob.getValue() == 1) {
    cl.setOutput(false, true, 1/val);
  }
}
/**
 * requestAvg sets a flag and resets, and the reset turns that flag into averaging from the first
 * step.
 */
public void avgBtn() {
  cl.requestAvg();
}
/**
 * Clearing cl sends draw() back to the picker with the same directory selection.
 */
public void backBtn() {
  cl = null;
}
public void saveBtn() {
  // Saves a timestamped PNG snapshot of the current output.
  cl.saveImage();
  Button b = (Button)(cp5.get("saveBtn")); b.setCaptionLabel("Done");
}
public void uploadBtn() {
  publish = true;
}

/**
 * Steps through the comparison images, one per call of next(). It keeps either a running average
 * of all images or a composite in which the pixels that differ enough from the background are
 * blended together.
 */
class Collapse {
  PImage bg;
  ArrayList files;
  /**
   * cur 0 is the starting frame, or the background when averaging; cur k uses files[k-1].
   */
  int cur;
  PImage out;
  /**
   * Window accumulators, newest first. Only the first inBuffer slots are filled, and bufferSize 0
   * means no window.
   */
  PImage[] buffer;
  int inBuffer;
  String name;
  int bufferSize;
  String firstMode;
  int thresh;
  String threshMode;
  String blendMode;
  boolean saveFrames;
  boolean saveMovie;
  float saveMovieFps;
  boolean requestAvg;
  boolean doAvg;
  /**
   * Per-pixel channel sums for averaging, one entry per background pixel; null when not averaging.
   */
  int[] avgSumA, avgSumR, avgSumG, avgSumB;
  int avgCount;

  Collapse(PImage _bg, ArrayList _files) {
    bg = _bg;
    // Pixels are loaded once here because every comparison reads bg.pixels directly.
    bg.loadPixels();
    files = _files;
    bufferSize = 0;
    firstMode = "background";
    thresh = 0;
    threshMode = "binary"; // or proportional
    blendMode = "difference"; // normal, average, multiply, screen, darken, lighten, difference, negation, exclusion, overlay, hard light, soft light, dodge, burn, cycle
    saveFrames = false;
    requestAvg = false;
    doAvg = false;
    reset();
  }
  /**
   * Restarts from cur 0 with a fresh, fully transparent output. Every setting change that affects
   * results ends up here.
   */
  public void reset() {
    cur = 0;
    out = new PImage(bg.width, bg.height, ARGB);
    if(bufferSize > 0) {
         buffer = new PImage[bufferSize];
        inBuffer = 0;
    }else{
         buffer = null;
        inBuffer = 0;
    }
    // Timestamp prefix in yyyyMMddHHmmss form that all of this run's saved frames share.
    name = String.format("%04d", year())+String.format("%02d", month())+String.format("%02d", day())+String.format("%02d", hour())+String.format("%02d", minute())+String.format("%02d", second()) ;
    // The request flag is consumed here, so averaging lasts only until the next reset, which turns
    // it off.
    if(requestAvg) {
      doAvg = true;
      requestAvg = false;
      avgCount = 0;
      avgSumA = new int[bg.width*bg.height];
      avgSumR = new int[bg.width*bg.height];
      avgSumG = new int[bg.width*bg.height];
      avgSumB = new int[bg.width*bg.height];
    }else{
      doAvg = false;
      avgSumA = null;
      avgSumR = null;
      avgSumG = null;
      avgSumB = null;
    }
  }
  public boolean next() {
    // Runs files.size()+1 steps. Example: 10 files give steps for cur 0 through 10; at cur 11 it
    // returns false and nothing changes.
    if(files.size() < cur) {
      return false;
    }
    if(doAvg) {
      nextAvg();
    }else{
      nextDifference();
    }
    if(saveFrames) {
      // Frame names append cur as three digits, for example name_007.tga.
      out.save(savePath(name+"_"+String.format("%03d",cur)+".tga"));
    }
    // cur advances even when an image failed to load, so that image is skipped.
    cur++;
    return true;
  }
  
  private void nextAvg() {
    PImage img;
    if(cur == 0) {
      img = bg;
    }else{
      img = loadFrame((String)files.get(cur-1));
      if(img == null) {
        return;
      }
    }
    // The running sums include the background as image 0. The divisor counts only the images summed.
    avgCount++;
    // Each image adds its four channels to the sums. Example: red 100, then red 201, gives sum 301
    // with count 2, which averages to 150 after integer division.
    for(int i=0;i<bg.width*bg.height;i++) {
      avgSumA[i] += ((img.pixels[i] >> 24) & 0xff);
      avgSumR[i] += ((img.pixels[i] >> 16) & 0xff);
      avgSumG[i] += ((img.pixels[i] >> 8) & 0xff);
      avgSumB[i] += (img.pixels[i] & 0xff);
    }
    out.loadPixels();
    for(int i=0;i<bg.width*bg.height;i++) {
      out.pixels[i] = ((avgSumA[i]/avgCount & 0xff) << 24) | (((avgSumR[i]/avgCount) & 0xff) << 16) | ((avgSumG[i]/avgCount & 0xff) << 8) | (avgSumB[i]/avgCount & 0xff);
    }
    out.updatePixels();
  }
  
  private void nextDifference() {
    PImage img;
    if(cur == 0) {
      // The starting frame becomes the output. With a window, slot 0 gets its own fresh copy.
      out = first();
      if(bufferSize > 0) {
        buffer[0] = first();
        buffer[0].loadPixels();
        inBuffer++;
      }
      return;
    }else{
      img = loadFrame((String)files.get(cur-1));
      if(img == null) {
        return;
      }
    }
    
    // Moves every filled slot one place older; when the window is full the oldest drops out
    // because i+1 reaches bufferSize.
    for(int i=inBuffer-1;i>=0;i--) {
      if(i+1<bufferSize) {
        buffer[i+1] = buffer[i];
      }
    }
    if(bufferSize > 0) {
      // A fresh starting frame in slot 0 will hold only the differences from this image on.
      buffer[0] = first();
      buffer[0].loadPixels();
      if(inBuffer < bufferSize) inBuffer++;
    }
    // diff is the new image with the pixels close to the background made transparent.
    PImage diff = new PImage(bg.width, bg.height, ARGB);
    diff.loadPixels();
    for(int i=0;i<bg.width*bg.height;i++) {
      diff.pixels[i] = comparePixels(bg.pixels[i], img.pixels[i]);
    }
    // Without a window, every difference builds up in out.
    if(bufferSize == 0) {
      out.loadPixels();
      for(int i=0;i<bg.width*bg.height;i++) {
        out.pixels[i] = blendPixels(out.pixels[i], diff.pixels[i]);
      }
      out.updatePixels();
    }
    // With a window, each filled slot receives the diff; once the window is full, slot k holds the
    // last k+1 diffs, and the oldest slot is shown. Example, window 3: at cur 3 out shows diffs 1
    // to 3, at cur 4 diffs 2 to 4.
    for(int i=0;i<inBuffer;i++) {
      for(int p=0;p<bg.width*bg.height;p++) {
        buffer[i].pixels[p] = blendPixels(buffer[i].pixels[p], diff.pixels[p]);
      }
    }
    if(inBuffer > 0) {
      // Only the slot being shown gets updatePixels; the others are read and written only through
      // their pixel arrays.
      buffer[inBuffer-1].updatePixels();
      out = buffer[inBuffer-1];
    }
  }
  
  /**
   * Images of a different size are fitted inside the background size by the smaller scale factor,
   * centred, with fully transparent margins. Example: background 1000x500 and image 400x400 give
   * factors 2.5 and 1.25, so the height fits and the image is drawn at 500x500 from x 250. In
   * binary mode a margin pixel comes out of comparePixels as 0, and blendPixels then keeps the
   * accumulator's pixel.
   */
  private PImage loadFrame(String filename) {
    PImage img = loadImage(filename);
    if(img == null) {
      return null;
    }
    if((img.width != bg.width) || (img.height != bg.height)) {
      PImage frame = createImage(bg.width, bg.height, ARGB);
      int targWidth, targHeight;
      if((float)bg.width/img.width < (float)bg.height/img.height) {
        targWidth = bg.width;
        targHeight = (int) (targWidth * ((float)img.height/(float)img.width));
      } else {
        targHeight = bg.height;
        targWidth = (int) (targHeight * ((float)img.width/(float)img.height));
      }
      frame.copy(img, 0, 0, img.width, img.height, floor((bg.width-targWidth)/2), floor((bg.height-targHeight)/2), targWidth, targHeight);
      img = frame;
    }
    // Pixels are loaded so callers can read img.pixels.
    img.loadPixels();
    return img;
  }
  
  private PImage first() {
    // A new image on each call, so slots and out never share pixel arrays.
    PImage start = new PImage(bg.width, bg.height, ARGB);
    if(firstMode.equals("50% grey")) {
      start.loadPixels();
      for(int i=0;i<start.width*start.height;i++) {
        // Opaque mid grey, RGB 127 on every channel.
        start.pixels[i] = 0xff << 24 | (127 & 0xff) << 16 | (127 & 0xff) << 8 | (127 & 0xff);
      }
      start.updatePixels();
    }else if(firstMode.equals("white")) {
      start.loadPixels();
      for(int i=0;i<start.width*start.height;i++) {
        start.pixels[i] = 0xff << 24 | (255 & 0xff) << 16 | (255 & 0xff) << 8 | (255 & 0xff);
      }
      start.updatePixels();
    }else if(firstMode.equals("background")) {
      // Copies the background at its own size, so the differences build up on the photo itself.
      start.copy(bg, 0,0,bg.width, bg.height, 0,0, start.width, start.height);
    }else if(firstMode.equals("alpha")) {
      // left fully transparent
    }else{ // default is black
      start.loadPixels();
      for(int i=0;i<start.width*start.height;i++) {
        start.pixels[i] = (0xff << 24);
      }
      start.updatePixels();
    }
    return start;
  }
  
  /**
   * Channels unpack into index 0 for alpha through index 3 for blue. dist sums the RGB
   * differences, from 0 to 765, and ignores alpha.
   */
  private int comparePixels(int a, int b) {
    int[] ca = new int[4];
    int[] cb = new int[4];
    for(int i=0;i<4;i++) {
      ca[i] = (a >> ((3-i)*8)) & 0xff;
      cb[i] = (b >> ((3-i)*8)) & 0xff;
    }
    int dist = abs(ca[1]-cb[1])+abs(ca[2]-cb[2])+abs(ca[3]-cb[3]);
    if(threshMode == "proportional") {
      // Proportional: below thresh the pixel is transparent; above it, alpha rises from 0 at
      // thresh to 255 at 765. Example: thresh 265 and dist 515 give ceil(255*250/500) = 128.
      if(thresh > 0 && dist < thresh) {
        return 0;
      }
      if(thresh > 0) {
        int ca0 = ceil(255*(((float)dist-(float)thresh)/((float)255*3-(float)thresh)));
        return ((ca0) << 24) | (cb[1] << 16) | (cb[2] << 8) | (cb[3]);
      }
      // thresh 0 keeps every pixel, in both modes.
      return b;
    }else{
      // Binary: the new pixel either passes unchanged or becomes fully transparent.
      if(thresh > 0 && dist < thresh) {
        return 0;
      }
      return b;
    }
  }
  
  /**
   * a is the accumulated pixel and b the new difference. A transparent side never tints the
   * result, because the other side is returned as it is.
   */
  private int blendPixels(int a, int b) {
    int[] ca = new int[4];
    int[] cb = new int[4];
    int[] cc = new int[4];
    for(int i=0;i<4;i++) {
      ca[i] = (a >> ((3-i)*8)) & 0xff;
      cb[i] = (b >> ((3-i)*8)) & 0xff;
    }
    if(ca[0] == 0 && cb[0] == 0)
      return 0;
    else if(ca[0] == 0)
      return b;
    else if(cb[0] == 0)
      return a;
    else{
      // The modes below change RGB only, and shifts by 8 stand in for division by 255. Example
      // multiply: 200 and 100 give 20000>>8 = 78. A mode name not listed leaves RGB at 0.
      if(blendMode.equals("normal")) {
        for(int i=1;i<4;i++) {
          cc[i] = cb[i];
        }
      }
      else if(blendMode.equals("average")) {
        for(int i=1;i<4;i++) {
          cc[i] = (ca[i]+cb[i])>>1;
        }
      }
      else if(blendMode.equals("multiply")) {
        for(int i=1;i<4;i++) {
          cc[i] = (ca[i]*cb[i])>>8;
        }
      }
      else if(blendMode.equals("screen")) {
        for(int i=1;i<4;i++) {
          cc[i] = 255 - ((255-ca[i])*(255-cb[i]) >> 8);
        }
      }
      else if(blendMode.equals("darken")) {
        for(int i=1;i<4;i++) {
          if(ca[i] < cb[i]) {
            cc[i] = ca[i];
          }else{
            cc[i] = cb[i];
          }
        }
      }
      else if(blendMode.equals("lighten")) {
        for(int i=1;i<4;i++) {
          if(ca[i] < cb[i]) {
            cc[i] = cb[i];
          }else{
            cc[i] = ca[i];
          }
        }
      }
      else if(blendMode.equals("difference")) {
        for(int i=1;i<4;i++) {
          cc[i] = abs(ca[i]-cb[i]);
        }
      }
      else if(blendMode.equals("negation")) {
        for(int i=1;i<4;i++) {
          cc[i] = 255 - abs(255 - ca[i] - cb[i]);
        }
      }
      else if(blendMode.equals("exclusion")) {
        for(int i=1;i<4;i++) {
          // Exclusion is a+b-2ab/256; for example 200 and 100 give 300-156 = 144.
          cc[i] = ca[i] + cb[i] - ((ca[i]*cb[i])>>7);
        }
      }
      else if(blendMode.equals("overlay")) {
        // Overlay picks the multiply or screen formula by the accumulated value, and hard light by
        // the new one; both double the term through >>7.
        for(int i=1;i<4;i++) {
          if(ca[i] < 127) {
            cc[i] = ca[i] * cb[i] >> 7;
          }else{
            cc[i] = 255 - ((255-ca[i])*(255-cb[i]) >> 7);
          }
        }
      }
      else if(blendMode.equals("hard light")) {
        for(int i=1;i<4;i++) {
          if(cb[i] < 127) {
            cc[i] = ca[i] * cb[i] >> 7;
          }else{
            cc[i] = 255 - ((255-ca[i])*(255-cb[i]) >> 7);
          }
        }
      }
      else if(blendMode.equals("soft light")) {
        for(int i=1;i<4;i++) {
          int multiply = ca[i] * cb[i] >> 8;
          cc[i] = multiply + ((ca[i] * (255 - ((255-ca[i])*(255-cb[i]) >> 8) - multiply))>>8);
        }
      }
      else if(blendMode.equals("dodge")) {
        // Dodge divides a by 1-b and clamps at 255. Example: a 100 and b 155 give 25600/100 = 256,
        // clamped to 255.
        for(int i=1;i<4;i++) {
          if(cb[i] == 255) {
            cc[i] = 255;
          }else{
            int dodge = (ca[i] << 8)/(255-cb[i]);
            if(255 < dodge) {
              cc[i] = 255;
            }else{
              cc[i] = dodge;
            }
          }
        }
      }
      else if(blendMode.equals("burn")) {
        // Burn is 1-(1-a)/b, clamped at 0. Example: a 200 and b 100 give 255-14080/100 = 115.
        for(int i=1;i<4;i++) {
          if(cb[i] == 0) {
            cc[i] = 0;
          }else{
            int burn = 255 - ((255-ca[i]) << 8)/cb[i];
            if(burn < 0) {
              cc[i] = 0;
            }else{
              cc[i] = burn;
            }
          }
        }
      }
      else if(blendMode.equals("cycle")) {
        // Cycle adds half the new value and wraps modulo 255; for example 200 and 120 give 260%255
        // = 5.
        for(int i=1;i<4;i++) {
          cc[i] = (ca[i] + cb[i]/2)%255;
        }
      }
      // alpha of the result is the larger of the two inputs
      return (max(ca[0], cb[0]) << 24) | ((cc[1] & 0xff) << 16) | ((cc[2] & 0xff) << 8) | (cc[3] & 0xff);
    }
  }
  
  /**
   * Scales by the smaller of the two scale factors, so all of out fits, keeping the aspect.
   */
  public void draw() { // draws out scaled to the canvas, keeping its proportions
    background(0);
    
    int targWidth, targHeight;
    if((float)width/out.width < (float)height/out.height) {
      targWidth = width;
      targHeight = (int) (targWidth * ((float)out.height/(float)out.width));
    } else {
      targHeight = height;
      targWidth = (int) (targHeight * ((float)out.width/(float)out.height));
    }
    
    // Centring uses the screen size, which equals the canvas size set in setup.
    image(out, (screenWidth-targWidth)/2, (screenHeight-targHeight)/2, targWidth, targHeight);
  }
  public void setFirstFrame(String mode) {
    // Lowercased so it matches the names that first() tests.
    firstMode = mode.toLowerCase();
  }
  public String getFirstFrame() {
    return firstMode;
  }
  public void setThresh(int thresh) {
    this.thresh = thresh;
  }
  public int getThresh() {
    return thresh;
  }
  public String[] blendModes() {
    return new String[] { "normal", "average", "multiply", "screen", "darken", "lighten", "difference", "negation", "exclusion", "overlay", "hard light", "soft light", "dodge", "burn", "cycle" };
  }
  public void setBlendMode(String blendMode) {
    this.blendMode = blendMode.toLowerCase();
  }
  public String getBlendMode() {
    return blendMode;
  }
  public void setWindow(int size) {
    // Resets only when the size changes, so choosing the current window again keeps the run going.
    if(size != bufferSize) {
      bufferSize = size; reset();
    }
  }
  public int getWindow() {
    return bufferSize;
  }
  public float getPercentComplete() {
    // Counts steps, the files plus the starting frame. Example: 9 files and cur 5 give 5/10*100 =
    // 50.
    return ((float)cur)/((float)files.size()+1)*100;
  }
  public String getProgressString() {
    if(doAvg) {
      return cur+"/"+(files.size()+1)+" (Average)";
    }else{
      return cur+"/"+(files.size()+1);
    }
  }
  public void setOutput(boolean saveFrames, boolean saveMovie, float saveMovieFps) {
    // Resets only when a setting differs, so choosing the same option again doesn't restart the
    // run.
    if(saveFrames != this.saveFrames || saveMovie != this.saveMovie || saveMovieFps != this.saveMovieFps){
      this.saveFrames = saveFrames; this.saveMovie = saveMovie; this.saveMovieFps = saveMovieFps;
      reset();
    }
  }
  public void saveImage() {
    // updatePixels pushes the pixel array into the image before saving.
    out.updatePixels();
    out.save(savePath(String.format("%04d", year())+String.format("%02d", month())+String.format("%02d", day())+String.format("%02d", hour())+String.format("%02d", minute())+String.format("%02d", second())+"_snapshot.png"));
  }
  public boolean isAvg() { return doAvg; }
  /**
   * Sets the flag and then resets, which consumes it and starts averaging from the background.
   */
  public void requestAvg() { requestAvg = true; reset(); }
}

public static void main(String[] args) {
  // Launches the sketch by class name with a light grey window background.
  PApplet.main(new String[] { "--bgcolor=#F0F0F0", "collapsus" });
}

}
