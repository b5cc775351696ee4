/*
 * Installs a bundled qemu tree from the APK's assets into either the app's private files directory
 * or external storage, then launches virtual machines described by .conf files through a root or
 * plain shell. Nearly every action goes through execCmds, which pipes command lines into a su or
 * sh process and returns its stdout lines followed by its stderr lines. Worker threads
 * (getDataFromAPK, update_VM_list, runvm) report progress by posting Messages to mHandler, whose
 * what code picks a log line, a dialog or a spinner refresh. A launch runs from a button through
 * Preparation, which parses the config into PARS and BIN, then the runvm thread, ChooseVer and
 * checkvm. onCreate must run first because it derives every path field the other methods use.
 */
package com.cydalio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") 
public class MainActivity extends Activity {
    private Button vm;
    private Button brun;
    private Button grun;
    private Button exec;
    public EditText ete;
    private Button setup;
    private Button SD;
    private Button editvm;
    private TextView sc;
    private Spinner sp;
    /**
     * qemu binary name run from a home's bin directory; getParams resets it to the i386 build and
     * swaps the suffix when a config has -sys, e.g. "-sys arm" gives "qemu-system-arm".
     */
    private String BIN="qemu-system-i386";
    private String BINH="qemu-system-";
    private String NAME;
    private String VER;
    /**
     * Path of the bundled busybox under IHOME/bin; when that file exists, execCmds puts its
     * directory on the shell PATH before running commands.
     */
    private String BBOX;
    /**
     * Install target picked in a dialog just before getDataFromAPK starts; the thread reads it to
     * build every destination path.
     */
    private String dataPath;
    private String IPATH;
    private String IHOME;
    private String IBIN;
    /**
     * External storage root, or the private files directory when no card is mounted.
     */
    private String ESD;
    /**
     * ESD as passed to shell commands: for paths containing "emulate", "/storage" becomes
     * "/mnt/shell"; other paths stay the same.
     */
    private String SESD;
    private String GHOME;
    private String GBIN;
    private String SHOME;
    private String SGHOME;
    private String SGBIN;
    /**
     * Argument string from getParams; a leading "0" marks a config without -vnc, and a "[error:]"
     * prefix marks a failure message.
     */
    private String PARS="";
    /**
     * Launch command line; Preparation builds it relative to the bin directory and runvm replaces
     * it with ChooseVer's cd-prefixed form.
     */
    private String CMDS="";
    /**
     * Display mode, "VNC" or "SDL", set by Preparation and read by runvm.
     */
    private String GRF="VNC";
    /**
     * True when the launch came from grun; runvm then also opens the display app.
     */
    private Boolean ONES=false;
    /**
     * Minimum free space in megabytes that isPartitionEnough requires.
     */
    private float SIZE=48;
    /**
     * Parallel lists filled by getAssetsFileList or getFileList: a positive id is the depth of an
     * entry with children, a negative id is a leaf at that depth, and getDataFromAPK sets an id to
     * 0 when creating or copying that entry fails.
     */
    public ArrayList<String> AssetsFiles=new ArrayList<String>();
    public ArrayList<Integer> AssetsFileID=new ArrayList<Integer>();
    public ArrayList<String> vmlist=new ArrayList<String>();
    
	/**
	 * Runs on the main thread, so worker threads use it for every view update. what 0 appends obj
	 * to the log, 1 and 2 append it and open a result dialog, 3 treats obj as a list of VM names
	 * and rebuilds the spinner adapter, and 4 only opens a dialog. Messages from new Message() or
	 * Message.obtain() with no what set count as 0, i.e. plain log lines.
	 */
	@SuppressLint("HandlerLeak")  
	private Handler mHandler = new Handler(){  
        @Override  
	    public void handleMessage(Message msg) { 
        if (msg.what == 0) {
	    	   sc.append(msg.obj.toString()+"\n");
	        }else if (msg.what == 1) {
	        	sc.append(msg.obj.toString()+"\n");
	    	   showDialog("已运行", msg.obj.toString());
	        }else if (msg.what == 2) {
	        	sc.append(msg.obj.toString()+"\n");
	        	showDialog("运行出错", msg.obj.toString());
	        }else if (msg.what == 3) {
	        	@SuppressWarnings("unchecked")
				ArrayList<String> items=(ArrayList<String>)msg.obj;
	        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.myspinnerstyle, items);
	    	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	    sp.setAdapter(adapter);
	        }else if (msg.what == 4) {
	        	showDialog("提示", msg.obj.toString());
	        }
    	}  
   };
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // NAME is used three ways: as the asset root, as the directory under the files dir, and as
        // the directory under external storage.
        VER=this.getString(R.string.app_versionName);
        NAME=this.getString(R.string.app_name);
        IPATH=this.getFilesDir().getPath();
        IHOME=IPATH+"/"+NAME;
        IBIN=IHOME+"/bin/"+BIN;
        // With no mounted card, ESD falls back to IPATH at once; the dialog only lets the user
        // quit, and "continue" assigns the same value again.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	ESD=Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
        	ESD=IPATH;
        	AlertDialog.Builder builder =new AlertDialog.Builder(this);
		    builder.setMessage("检测到SD卡不存在\n建议插入新的SD卡后再尝试，若继续，"+NAME+"将认为data分区为SD卡分区，是否继续？");       
		    builder.setTitle("SD卡不存在，是否继续？");
		    builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {				
		        public void onClick(DialogInterface dialog,int which) {
		            dialog.dismiss(); 
		            finish();
	        } });
		    builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
	             public void onClick(DialogInterface dialog, int which) {
	                 dialog.dismiss();
	                 MainActivity.this.ESD=MainActivity.this.IPATH;
	             }
	        });
		    builder.create().show();
        }
        // Views are looked up before anything else in onCreate writes to sc, e.g. the busybox
        // warning below.
        vm=this.findViewById(R.id.vm);
        brun=this.findViewById(R.id.brun);
        grun=this.findViewById(R.id.grun);
        exec=this.findViewById(R.id.exec);
        setup=this.findViewById(R.id.setup);
        SD=this.findViewById(R.id.SD);
        editvm=this.findViewById(R.id.editvm);
        ete=this.findViewById(R.id.et_exec);
        sc=this.findViewById(R.id.sc);
        sp=this.findViewById(R.id.sp);
        vm.setOnClickListener(vmlistener);
        brun.setOnClickListener(brunlistener);
        grun.setOnClickListener(grunlistener);
        exec.setOnClickListener(execlistener);
        setup.setOnClickListener(setuplistener);
        SD.setOnClickListener(SDlistener);
        editvm.setOnClickListener(editvmlistener);
        sp.setOnItemSelectedListener(spListener);

        // Example: "/storage/emulated/0" contains "emulate", so SESD becomes
        // "/mnt/shell/emulated/0" and SGHOME is that plus "/" + NAME.
        SESD=ESD;
        if(ESD.contains("emulate")){SESD=ESD.replace("/storage","/mnt/shell");}
        GHOME=ESD+"/"+NAME;
        GBIN=GHOME+"/bin/"+BIN;
        SGHOME=SESD+"/"+NAME;
        SGBIN=SGHOME+"/bin/"+BIN;
        BBOX=IHOME+"/bin/busybox";
        // isBboxAvailable needs a working busybox; if it fails, the binary is copied from assets
        // into IHOME/bin. CopyAssetsFile returns null when the target already exists, so only an
        // explicit false is reported as a failed install.
        if(!isBboxAvailable()){
        	new File(IHOME+"/bin").mkdirs();
        	Boolean copycs=CopyAssetsFile(NAME+"/bin/busybox", IPATH);
        	if(copycs!=null&&!copycs){
        		sc.append("警告：busybox不存在且安装失败！\n");
        	}
        }
        // GHOME gets a single-level mkdir while GHOME/hd uses mkdirs, which also creates GHOME
        // when the first call could not.
        File apq_ghome=new File(GHOME);
        File shared_dir=new File(GHOME+"/hd");
        if (!apq_ghome.exists()){apq_ghome.mkdir();}
        if (!shared_dir.exists()){shared_dir.mkdirs();}
        
        // Default config, image and script files copied into GHOME; CopyAssetsFile skips targets
        // that already exist, so copies already in GHOME are left untouched.
        ArrayList<String> confiles =new ArrayList<String>();
        confiles.add("kolibri.conf");
        confiles.add("kolibri.img");
        confiles.add("Readme.txt");
        confiles.add("INSTALL");
        confiles.add("UNINSTALL");
        confiles.add("runvm");
        for(int i=0;i<confiles.size();i++){
        	if(!isFileExists(GHOME+"/"+confiles.get(i))){execCmds("rm "+GHOME+"/"+confiles.get(i));}
        	CopyAssetsFile(NAME+"/"+confiles.get(i),ESD);
        }
        // The spinner fills in asynchronously; the install prompt appears only when the emulator
        // binary exists in neither home.
        new update_VM_list().start();
        if(!isFileExists(GBIN)&&!isFileExists(IBIN)){install();}
        
    }
    
    /**
     * Runs busybox through su and then prints its exit status; the check passes only when the last
     * collected line is "0". Because stderr lines are appended after stdout, any stderr output
     * becomes the last line and makes the result false.
     */
    public boolean isBboxAvailable(){
    	ArrayList<String> ress=execCmds("busybox ; echo $?",0,true);
    	return !ress.isEmpty()&&ress.get(ress.size()-1).equals("0");
    }
    
    /**
     * Cancel does nothing; both other buttons set dataPath before starting getDataFromAPK, which
     * depends on it.
     */
    public void install(){
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("data分区和SD卡都不存在"+NAME+"！\n“取消”或解压"+NAME+"并安装到按钮中的分区：");
		builder.setTitle("安装APQ");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
		    public void onClick(DialogInterface dialog, int which) {
		       dialog.dismiss(); 
		}});
		builder.setNeutralButton("SD卡", new DialogInterface.OnClickListener(){ 
		    public void onClick(DialogInterface dialog, int which) {
		       dialog.dismiss();
		       MainActivity.this.dataPath=MainActivity.this.ESD; 
		       MainActivity.this.sc.append("\n注意下方的提示：\n"+NAME+"将在后台解压并安装到"+MainActivity.this.dataPath+"，完成后方可使用！\n\n");
		       new getDataFromAPK().start();
		}});
	    builder.setPositiveButton("data分区", new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which){
	        	 dialog.dismiss();
	        	 MainActivity.this.dataPath=MainActivity.this.IPATH;
	        	 MainActivity.this.sc.append("\n注意下方的提示：\n"+NAME+"将在后台解压并安装到"+MainActivity.this.dataPath+"，完成后方可使用！\n\n"); 
		         new getDataFromAPK().start();
	    }});
	    builder.create().show();
    }
    
    public boolean isFileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }
    
    /**
     * Reads the mount table through busybox, keeping mount point and filesystem type for lines
     * matching "sd", e.g. "/mnt/sdcard vfat". Any vfat mount point contained in path is remounted
     * with exec, so binaries on it can run, and then the home's subdirectories are chmodded. show
     * is passed through to execCmds so the chmod lines can be echoed.
     */
    public void setPermissions(String path,int show) {
    	ArrayList<String> ress=execCmds("mount | busybox grep sd | busybox awk '{printf(\"%s %s\n\",$2,$3)}'");
    	if(ress!=null){
    		for(int i=0;i<ress.size();i++){
    			String[] sdpath=ress.get(i).split(" ");
    			if(sdpath!=null&&"vfat".equals(sdpath[1])&&path.contains(sdpath[0])){execCmds("mount -o exec,remount "+sdpath[0]);} 
    		}
    	}
    	// Paths under the shell form of external storage also get that mount remounted with exec.
    	if(path.contains(SESD)){execCmds("mount -o exec,remount "+SESD);}
	    execCmds("chmod 0755 "+path+"/*",show);
	    execCmds("chmod 0755 "+path+"/bin/*",show);
	    // etc gets 0777 while bin, lib, libexec and the top level get 0755.
	    execCmds("chmod 0777 "+path+"/etc/*",show);
	    execCmds("chmod 0755 "+path+"/libexec/*",show);
	    execCmds("chmod 0755 "+path+"/lib/*",show);
    }
    
    /**
     * Single-command form: runs through su with no echo to the log.
     */
    public ArrayList<String> execCmds(String cmd) {
    	int show_results=0;
    	ArrayList<String> cmds=new ArrayList<String>();
    	cmds.add(cmd);
    	return execCmds(cmds,show_results,true);
    }
    
    /**
     * Runs through su and echoes the command and its output when show is 1.
     */
    public ArrayList<String> execCmds(String cmd,int show) {
    	ArrayList<String> cmds=new ArrayList<String>();
    	cmds.add(cmd);
    	return execCmds(cmds,show,true);
    }

    /**
     * No echo; su picks between su and sh.
     */
    public ArrayList<String> execCmds(String cmd,boolean su) {
    	int show_results=0;
    	ArrayList<String> cmds=new ArrayList<String>();
    	cmds.add(cmd);
    	return execCmds(cmds,show_results,su);
    }
    
    /**
     * Runs the whole list in one su session with no echo.
     */
    public ArrayList<String> execCmds(List<String> cmds) {
    	int show_results=0;
    	return execCmds(cmds,show_results,true);
    }
    
    public ArrayList<String> execCmds(String cmd,int show,boolean su) {
    	int show_results=0;
    	ArrayList<String> cmds=new ArrayList<String>();
    	cmds.add(cmd);
    	return execCmds(cmds,show_results,su);
    }
    
    /**
     * Starts su or sh, writes each command as its own line, then "exit" so the shell ends and its
     * streams reach end of file. All of stdout is read before any of stderr, so the result holds
     * stdout lines first, then stderr lines, never interleaved. The call blocks its thread until
     * the shell exits. When show is 1 it appends to sc, a view, so that mode belongs on the UI
     * thread. An IOException returns whatever lines were collected, possibly none.
     */
    public ArrayList<String> execCmds(List<String> cmds,int show,boolean su) {
    	ArrayList<String> results=new ArrayList<String>();
    	try {  
    		 Process p;
    		 if (su){ p = Runtime.getRuntime().exec("su"); } else { p = Runtime.getRuntime().exec("sh"); }  
             DataOutputStream stdin = new DataOutputStream(p.getOutputStream());  
             InputStream stdout = p.getInputStream();  
             InputStream stderr = p.getErrorStream();  
             BufferedReader bro = new BufferedReader(new InputStreamReader(stdout));
             BufferedReader bre = new BufferedReader(new InputStreamReader(stderr));
             // make the bundled busybox usable by the shell
             if (isFileExists(BBOX)) {
            	 stdin.writeBytes("chmod 0755 "+BBOX+"\n"); 
            	 stdin.writeBytes("export PATH=${PATH}:"+IHOME+"/bin\n"); 
            	 }
             for(String cmd : cmds)  
             {  
            	 stdin.writeBytes(cmd+"\n"); 
            	 if(show==1){sc.append("#"+cmd+"\n");}
             }
             // Without this line the shell would wait for more input and the reads below would
             // never finish.
             stdin.writeBytes("exit\n");
             stdin.flush();
             
             String slo;
             while(null != (slo= bro.readLine())){ 
            	 if(show==1){sc.append(slo+"\n");}
            	 results.add(slo);
            	 }

             String sle;
             while(null != (sle= bre.readLine())){
            	 if(show==1){sc.append("[错误：] "+sle+"\n");}
            	 results.add(sle);
            	 }
             // The process is reaped only after both streams are drained.
             p.waitFor(); 
             stdin.close();
             bro.close(); bre.close();
    	} catch (IOException e) {  
             e.printStackTrace();  
        } catch (InterruptedException e) {  
             throw new RuntimeException(e);  
        }
    	return results;
    }
    /**
     * Free space is block size times available blocks, converted to megabytes. Example: 4096-byte
     * blocks and 20000 free blocks give 81,920,000 bytes, or 78.125 MB, which is more than 48, so
     * the result is true.
     */
    public boolean isPartitionEnough(String datapath){
    	long data_blockSize,data_availableBlocks;
    	float data_available;
	    File data = new File(datapath);
	    StatFs data_stat = new StatFs(data.getPath());
	    data_blockSize = data_stat.getBlockSize();
	    data_availableBlocks = data_stat.getAvailableBlocks();
	    data_available=data_blockSize*data_availableBlocks/1024.0F/1024.0F;
	    return data_available>SIZE;
    }
    
    /**
     * Matches a running process whose name equals packageName exactly; used to see whether an
     * external app was started.
     */
    private boolean isRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : list) { 
           String  processName = appProcess.processName;
           if (processName != null && processName.equals(packageName)) {
               return true;
           }
       }
       return false;
    }
    
    /**
     * Builds an AlertDialog, so it must run on the UI thread; workers reach it through mHandler
     * codes 1, 2 and 4.
     */
    public void showDialog(String Title,String Msg){
    	AlertDialog.Builder Ddialog =new AlertDialog.Builder(this);
    	Ddialog.setMessage(Msg);
    	Ddialog.setTitle(Title);
	    Ddialog.create().show(); 	
    }
    
    /**
     * Gate for a launch: each failed check logs, shows a dialog and returns before runvm is
     * started. The checks are binary present, no qemu already counted, a VM selected and a config
     * that parses.
     */
    public void Preparation(){
    	String notexists,errinfo,gt1running;
    	if(!isFileExists(IBIN)&&!isFileExists(GBIN)){ 
    		notexists="data分区和SD卡中都不存在"+NAME+"："+GBIN+"和"+IBIN+"都不存在!\n";
    		sc.append(notexists);showDialog("错误", notexists);return;}
	    // A value of 1 or more means at least one qemu process besides the grep counted by
	    // checkvm.
	    int runs=checkvm();
	    if(runs>=1){
	    	gt1running="已经至少有一个虚拟机在运行！\n"+"为了保持虚拟机运行稳定，本软件暂时不针对一般用户开放多虚拟机运行，请您谅解。";
	    	sc.append(gt1running+"\n");
	    	showDialog("已经在运行",gt1running);
	    	return;
	    }   
	    // A missing selection becomes a synthetic error string so that one branch handles both
	    // cases; substring(8) removes the eight-character "[error:]" prefix.
	    PARS=sp.getSelectedItem()==null?"[error:]未选择虚拟机！\n":getParams(sp.getSelectedItem().toString());
	    if (PARS.startsWith("[error:]")){
			errinfo="\n错误："+PARS.substring(8)+"\n";
			sc.append(errinfo);
			showDialog("错误", errinfo);
			return;
		}else{
			sc.append("虚拟机配置无错误，将准备运行虚拟机……\n");
		}
	    // a leading "0" marks a configuration without -vnc, which runs on SDL
	    if(PARS.startsWith("0")){
		   GRF="SDL";
		   // Example: PARS "0 -m 256" gives "export DISPLAY=:0; ./'qemu-system-i386' '-m' '256'
		   // -daemonize &". The "0" marker is dropped and each argument is quoted, while
		   // -daemonize and & keep the shell from blocking.
		   CMDS="export DISPLAY=:0; ./"+shellQuote(BIN)+quoteArgs(PARS.substring(1))+" -daemonize &";
	    }else{
		   GRF="VNC";
		   CMDS="./"+shellQuote(BIN)+quoteArgs(PARS)+" -daemonize &";}
	       new runvm().start();
    }
    
    
    /**
     * Wraps s in single quotes and turns each embedded quote into '\'' so the shell reads it
     * literally, e.g. a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'"+s.replace("'", "'\\''")+"'";
    }

    /**
     * Splits on single spaces, drops empty tokens from repeated spaces and quotes each of the rest
     * with a leading space; a value containing a space therefore becomes two arguments.
     */
    private static String quoteArgs(String args) {
        StringBuilder sb=new StringBuilder();
        for (String arg : args.split(" ")) {
            if (!arg.isEmpty()) { sb.append(" ").append(shellQuote(arg)); }
        }
        return sb.toString();
    }

    /**
     * Tests the path through the su shell rather than java.io.File. It is true only when the
     * output is exactly one line "1", so any extra stderr line makes it false.
     */
    public boolean isShellFileExists(String filename) {
        boolean exist=false;
        ArrayList<String> ress=execCmds("if [ -e "+shellQuote(filename)+" ];then echo 1; else echo 0; fi");
        if (ress.size()==1&&ress.get(0).equals("1")){exist=true;}
        return exist;
        
    }

    /**
     * Tries the homes in a fixed order (data, shell form of SD, SD, custom) and stops at the first
     * one that has the binary. The result is empty when none has it, otherwise a label plus "cd
     * '<home>/bin'; " + CMDS, after that home's permissions are set.
     */
    public ArrayList<String> ChooseVer() {
    	ArrayList<String> ress=new ArrayList<String>();
    	String[] homes={IHOME,SGHOME,GHOME,SHOME};
    	String[] msgs={"data分区中的","SD卡中的","SD卡中的","自定义的"};
    	for(int i=0;i<homes.length;i++){
    		String bin=homes[i]+"/bin/"+BIN;
    		if(isShellFileExists(bin)) {
    			ress.add(msgs[i]);
    			setPermissions(homes[i],0);
    			ress.add("cd "+shellQuote(bin.substring(0,bin.lastIndexOf("/")))+"; "+CMDS);
    			break;
    		}
    	}
    	return ress;
    }
    
    public int checkvm(){return checkvm(null);}
 
    /**
     * Counts lines matching "qemu-system" in the busybox process list. A first line that is not a
     * number leaves the count at 0, so the result is -1. When RunningMsg is given, a count of 2 or
     * more means one real qemu besides grep and posts code 1; anything less posts code 2.
     */
    public int checkvm(String RunningMsg){
 	   String checkCmds="busybox ps | busybox grep -c qemu-system";
 	   int num_qemu=0;
 	   ArrayList<String> ress=execCmds(checkCmds,0);
 	   if(ress.size()>0&&ress.get(0).matches("\\d+")){num_qemu=Integer.parseInt(ress.get(0));}
 	   if(RunningMsg!=null){
		   if(num_qemu>=2){
			   Message m1= Message.obtain();
			   m1.what=1;
			   m1.obj=RunningMsg;
			   mHandler.sendMessage(m1);
			   }else{
				   String notRunningMsg="虚拟机未能运行，请根据提示修改。";
				   Message m1= Message.obtain();
				   m1.what=2;
				   m1.obj=notRunningMsg;
				   mHandler.sendMessage(m1);
				   }
	   }
 	   // the grep process itself is counted as well
 	   return num_qemu-1;
    }
    
    /**
     * Builds PARS in two passes. The first pass joins config lines after trimming, removing tabs
     * and dropping comments. The second pass resolves image paths and handles -sys. The name gets
     * ".conf" appended if missing and is looked up as given first, then under GHOME.
     */
    protected String getParams(String confstr){
    	String Pars="";
    	BIN=BINH+"i386";
    	try{
    		if(!confstr.endsWith(".conf")){confstr=confstr+".conf";}
    		String errinfo ;
    		File conf=new File(confstr);
    		if (conf.exists()){conf=new File(confstr);}
    		else if(new File(GHOME+"/"+confstr).exists()){conf=new File(GHOME+"/"+confstr);}
    		else {errinfo="配置文件"+confstr+"不存在！\n"; return "[error:]"+errinfo;}
	        InputStreamReader reader = new InputStreamReader(new FileInputStream(conf));  
	        BufferedReader br=new BufferedReader(reader);
	        String line;  
	        while ((line = br.readLine()) != null){
	        	line=line.trim().replaceAll("\t","");
	        	if(!TextUtils.isEmpty(line.replaceAll("\\s", ""))){
	        		String[] tmpstr=line.split("#");
	        		// Comment rules by example: "-m 256" is kept; "-m 256#x" keeps "-m 256"; "#x"
	        		// splits into an empty part and "x" and is skipped; "a#b#c" splits into three
	        		// parts and is dropped entirely.
	        		if(tmpstr.length==1||(tmpstr.length==2&&!TextUtils.isEmpty(tmpstr[0].replaceAll("\\s", "")))){
		        		Pars=Pars+" "+tmpstr[0];
		        	}
	        	}
       }
       br.close();
       // Pars starts with a space, so the first token is empty; empty tokens are still appended
       // below, but quoteArgs later drops the extra spaces.
       String[] pps=Pars.split(" ");
       Pars="";
       Boolean isvnc=false;
       String imgstr;
       for (int i=0; i< pps.length;i++){
    	   if(!pps[i].replaceAll("\\s", "").isEmpty()){
	    	   if(pps[i].startsWith("-vnc")){ isvnc=true;}
	    	   // The token after an image option is split on ':'. "fat:rw:dir" keeps "fat:rw:" and
	    	   // resolves "dir", "file:x.img" keeps "file:" and resolves "x.img", a bare "x.img"
	    	   // is replaced whole, and more than two colons is a syntax error.
	    	   if((pps[i].startsWith("-hd")||pps[i].startsWith("-fd")||pps[i].startsWith("-cdrom")||pps[i].startsWith("-initrd")||pps[i].startsWith("-kernel")||pps[i].startsWith("-sd"))&&i+1<pps.length){
		    	   String[] tmpstr=pps[i+1].split(":");
		    	   if(tmpstr.length==1){
		    		   imgstr=getImgFileString(pps[i+1],conf.toString());
		    	   }else if(tmpstr.length==2){
		    		   pps[i+1]=tmpstr[0]+":";
		    	       imgstr=getImgFileString(tmpstr[1],conf.toString());
		    	   }else if(tmpstr.length==3){
		    		   pps[i+1]=tmpstr[0]+":"+tmpstr[1]+":";
		    	       imgstr=getImgFileString(tmpstr[2],conf.toString());
		    	   }else{
		    		   errinfo="语法错误："+pps[i]+" "+pps[i+1];
		    		   return "[error:]"+errinfo;
		    		   }
		    	   if(imgstr.startsWith("[error:]")){ return imgstr;}
		    	   if(tmpstr.length==2||tmpstr.length==3){pps[i+1]=pps[i+1]+imgstr; }else if(tmpstr.length==1){ pps[i+1]=imgstr; }
	    	   }   
    	   }
    	   // the value after -sys selects the qemu binary and is not passed on
    	   if(i!=0&&pps[i-1].startsWith("-sys")){ continue; }
    	   // "-sys x86_64" sets BIN to "qemu-system-x86_64"; neither the -sys token nor its value
    	   // is added to Pars.
    	   if(i<pps.length-1&&pps[i].startsWith("-sys")){
	        		BIN=BINH+pps[i+1];
	        	}else { Pars=Pars+" "+pps[i];}
       }
       // Example: a config with "-m 256" and no -vnc returns "0  -m 256", with the marker that
       // Preparation reads.
       if(!isvnc){Pars="0"+Pars;}
    	}catch (IOException e) { e.printStackTrace(); return "[error:]"+"读取配置文件"+confstr+"出错！\n"; }
    	return  Pars;
    }
        
    /**
     * Resolves an image path three ways: as given, relative to the config file's directory, then
     * under GHOME, where the result uses the SGHOME form. Emulated paths get "/storage" rewritten
     * to "/mnt/shell"; e.g. "k.img" beside "/storage/emulated/0/vm/k.conf" gives
     * "/mnt/shell/emulated/0/vm/k.img".
     */
    private String getImgFileString(String imgstr,String file){
    	String curdir,result;
    	curdir=file.substring(0,file.lastIndexOf("/"));
    	if (isFileExists(imgstr)){
    		result=imgstr;
    		if(imgstr.contains("emulate")){result=imgstr.replace("/storage", "/mnt/shell");}
    	}else if(isFileExists(curdir+"/"+imgstr)){
    		if(curdir.contains("emulate")){ curdir=curdir.replace("/storage", "/mnt/shell");}
    		result=curdir+"/"+imgstr;
    	}else if(isFileExists(GHOME+"/"+imgstr)){
    		result=SGHOME+"/"+imgstr;
    	}else{
    		return "[error:]"+"镜像文件"+imgstr+"不存在！\n";
    	}
		return result;
    }
	
    /**
     * Three-way result: null means the target already existed and nothing was copied, true means
     * it was copied, and false means any exception occurred. The asset path is mirrored under des,
     * and parent directories are created first.
     */
    public Boolean CopyAssetsFile(String filename,String des) {
    	Boolean isSuccess=null;
        AssetManager assetManager = this.getAssets();
        try {
            String newFileName=des+"/"+filename;
            new File(newFileName).getParentFile().mkdirs();
            if(!new File(newFileName).exists()){
	            InputStream in = assetManager.open(filename);
	            OutputStream out = new FileOutputStream(newFileName);
	            byte[] buffer = new byte[1024];
	            int read;
	            while ((read = in.read(buffer))!=-1) {
	                out.write(buffer, 0, read);
	            }
	            in.close();
	            out.flush();
	            out.close();
	            isSuccess=true;
            }
        } catch (Exception e) { e.printStackTrace(); isSuccess=false;}
        return isSuccess;
    }
    
	/**
	 * Depth-first walk over the assets: each entry is added before its children, so directories
	 * come before their files in the copy loop. AssetManager.list returns an empty array for a
	 * file, which is recorded with a negative id. Example: root at 1, "<root>/bin" at 2,
	 * "<root>/bin/busybox" at -3. The walk stops at the first failure, and it appends to the
	 * shared lists without clearing them.
	 */
	public Boolean getAssetsFileList(String src,int fileid){
		Boolean isSuccess=true;
		String[] files;
		try{
			files=this.getResources().getAssets().list(src);
		}catch(IOException e){
			isSuccess=false;
			return isSuccess;
			}
		if(files.length!=0){
			AssetsFiles.add(src);
			AssetsFileID.add(fileid);
			for(int i=0; i<files.length; i++){
				isSuccess=getAssetsFileList(src+"/"+files[i],fileid+1);
				if(!isSuccess){
					break;
					}
				}
			}
		else{
			AssetsFiles.add(src);
			AssetsFileID.add(-fileid);
			}
		return isSuccess;
		}
	
	/**
	 * Same encoding as getAssetsFileList, but over the filesystem: File.list returns null for
	 * non-directories, which are stored with negative ids.
	 */
	public Boolean getFileList(String src,int fileid){
		Boolean isSuccess=true;
		try{
           File srcfiles=new File(src);
           String[] files=srcfiles.list();
           if(files!=null){
        	   AssetsFiles.add(src);
        	   AssetsFileID.add(fileid);
        	   for(int i=0; i<files.length; i++){
        		   isSuccess=getFileList(src+"/"+files[i],fileid+1);
     			if(!isSuccess){
     				break;
     				}
     		   }
	        }else{
			   AssetsFiles.add(src);
			   AssetsFileID.add(-fileid);
	        }
        }catch (Exception e){
            e.printStackTrace();
            isSuccess=false;
               }
		return isSuccess;
		}
  
    @Override
    protected void onStop() {
        Log.d(MainActivity.class.getSimpleName(), "onStop");
        super.onStop();
    }
    
    /**
     * Each click starts a separate polling thread.
     */
    View.OnClickListener vmlistener = new View.OnClickListener() {    
        public void onClick(View v){
        	new update_VM_list().start(); 
        }   
      };
      
      AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
         {
        	 Toast.makeText(parent.getContext(), "您选择了虚拟机“"+parent.getItemAtPosition(pos).toString()+"”", Toast.LENGTH_LONG).show();
         }
         @Override
         public void onNothingSelected(AdapterView<?> parent)
         {
         }
       
      };
      
      /**
       * Opens GHOME/<selected>.conf for viewing as plain text in whatever app handles the intent;
       * configs stored elsewhere are not found by this path.
       */
      View.OnClickListener editvmlistener = new View.OnClickListener() {      
          public void onClick(View v) {   
          if(sp.getSelectedItem()==null){showDialog("错误", "未选择虚拟机！");return;}
          File conf=new File(GHOME+"/"+sp.getSelectedItem().toString()+".conf");
          Intent intent=new Intent("android.intent.action.VIEW");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Uri uri=Uri.fromFile(conf); 
          intent.setDataAndType(uri, "text/plain");
          startActivity(intent);
          }  
        };  
      
      /**
       * Launch only: runvm will not open a display app.
       */
      View.OnClickListener brunlistener = new View.OnClickListener(){
   	   public void onClick(View v) {
   		   ONES=false;
   		   Preparation();
   	   } 
      };
         
      /**
       * One-step launch: runvm also opens the display app for the chosen mode.
       */
      View.OnClickListener grunlistener = new View.OnClickListener(){
   	   public void onClick(View v) {
   		   ONES=true;
   		   Preparation();
   	   } 
      };
      
      /**
       * Runs the typed text through su on the UI thread with echo; the screen waits until the
       * shell exits.
       */
      View.OnClickListener execlistener = new View.OnClickListener(){
    	   public void onClick(View v) {
    		   execCmds(ete.getText().toString(),1);
           }
      };
         
     /**
      * Acts as a toggle: with IBIN present it offers to delete all of IHOME, otherwise it checks
      * free space on /data and offers to install into IPATH. After deleting it waits three seconds
      * and decides success by whether IBIN still exists.
      */
     View.OnClickListener setuplistener =new View.OnClickListener(){
    	   public void onClick(View v){ 
    		   if(isFileExists(IBIN)){
    		   AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
    		   builder.setMessage("确认卸载吗？\n将删除"+IHOME+"目录。\n"+GHOME+"目录下默认放置配置和镜像文件，如不再需要请手动删除。");
    		   builder.setTitle("确认卸载");
    		   builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
             	   public void onClick(DialogInterface dialog,int which){
             		dialog.dismiss();
             		   MainActivity.this.sc.append("卸载中……\n");
             		   execCmds("rm -rf "+IHOME,1);
             		   execCmds("sleep 3");
             		   if(!isFileExists(IBIN)){
             			   MainActivity.this.sc.append("卸载成功！\n");
             			   }else{ MainActivity.this.sc.append("卸载失败！\n请尝试再次卸载或手动删除"+IHOME+"目录\n");}
                		   }});
    		   builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
    			   public void onClick(DialogInterface dialog,int which){
    				   dialog.dismiss();
    				   }});
    		   builder.create().show();
    		   }else{
    		   if(isPartitionEnough(Environment.getDataDirectory().getAbsolutePath())){
    			   AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
            	   builder.setMessage("确认安装吗？\n安装需占用一定的/data分区空间，但是可能使虚拟机运行更快更稳定。");
            	   builder.setTitle("确认安装");
            	   builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
            		   public void onClick(DialogInterface dialog,int which){
            			   dialog.dismiss();
            			   MainActivity.this.dataPath=MainActivity.this.IPATH; 
                           new getDataFromAPK().start();
            			   }});
    		       builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
    			       public void onClick(DialogInterface dialog,int which){
    				   dialog.dismiss();
    				   }});
    		        builder.create().show();
    		   }else{
    			   showDialog("空间不足", "检测到data分区空间不足，请卸载部分应用后再试或将"+NAME+"安装到别处！");
    		   }
    		    }
    	   }
    	};
    	        
    /**
     * External-storage version of the same toggle: uninstalling removes only the program
     * directories under GHOME, which leaves configs and images in place. Installing first requires
     * a mounted card with enough free space.
     */
    View.OnClickListener SDlistener =new View.OnClickListener(){
   	   public void onClick(View v){ 
   		   if(isFileExists(GBIN)){
    		   AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
    		   builder.setMessage("确认卸载吗？\n将删除"+GHOME+"目录下的如下目录或文件：\nbin、etc、lib、libexec、license、share、var、Readme.txt、runvm、INSTALL、UNINSTALL。\n"+GHOME+"目录下放置的配置和镜像文件，不会被删除，如不再需要请手动删除。");
    		   builder.setTitle("确认卸载");
    		   builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
             	   public void onClick(DialogInterface dialog,int which){
             		dialog.dismiss();
             		   MainActivity.this.sc.append("卸载中……\n");
             		   execCmds("cd "+GHOME+"; rm -rf bin Readme.txt bin etc lib libexec license share var",1);
             		   execCmds("sleep 3");
             		   if(!isFileExists(GBIN)){
             			   MainActivity.this.sc.append("卸载成功！\n");
             			   }else{ MainActivity.this.sc.append("卸载失败！\n请尝试再次卸载或手动删除"+GHOME+"目录下的这些目录或文件：\nbin、etc、lib、libexec、license、share、var、Readme.txt、runvm、INSTALL、UNINSTALL");}
                		   }});
    		   builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
    			   public void onClick(DialogInterface dialog,int which){
    				   dialog.dismiss();
    				   }});
    		   builder.create().show();
    		   }else if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
        		sc.append("SD卡不存在！");
        		showDialog("SD卡不存在", "请插入SD卡！");
   		   }else if(!isPartitionEnough(Environment.getExternalStorageDirectory().getAbsolutePath())){
        		sc.append("SD卡空间不足！");
        		showDialog("SD卡空间不足", "SD卡空间不足以容纳"+NAME+"，请删除部分文件再尝试或插入其它SD卡。");
        		return;
   		   }else{      		   
    		   AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
        	   builder.setMessage("确认安装吗？\n将安装APQ到"+ESD+"，SD卡中的APQ可能因为权限问题而不能运行，另外低质量的SD卡可能导致运行速度慢或不稳定，更建议安装到data分区。");
        	   builder.setTitle("确认安装");
        	   builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
        		   public void onClick(DialogInterface dialog,int which){
        			   MainActivity.this.dataPath=MainActivity.this.ESD; 
                       new getDataFromAPK().start();
        			   }});
		       builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			         public void onClick(DialogInterface dialog,int which){
				          dialog.dismiss();
			           }});
		        builder.create().show();
		   }
   	   }
   	};
   	   	
       /**
        * Installer thread: lists every asset under NAME, then creates each directory entry and
        * copies each leaf into dataPath, counting failures. An entry that already exists is not a
        * failure, but a non-directory where a directory is expected is. The final code-4 message
        * gives the overall result as a dialog.
        */
       public class getDataFromAPK extends Thread{
    	public void run(){
    		Message m= new Message();
        	m.obj="\n获取文件列表中……\n此处需要时间较长，请耐心等待。\n";
        	mHandler.sendMessage(m);
       		Boolean isSuccess=getAssetsFileList(NAME,1);
       		if(isSuccess){ 
       			Message m1= Message.obtain();
       			m1.obj="文件列表获取完成！\n\n复制文件中……\n";
       			mHandler.sendMessage(m1);
       			int fails=0;
       			// positive ids are directories, the others are files to copy
       			for(int i=0; i<AssetsFiles.size(); i++){
       				File dir=new File(dataPath+"/"+AssetsFiles.get(i));
       				// Entries marked 0 after an earlier failure are not positive, so a later run
       				// treats them as files.
       				if (AssetsFileID.get(i)>0){
       					if (!dir.exists()) {
       						if (dir.mkdirs()) {
       							Message m2= Message.obtain();
       			    			m2.obj="创建文件夹"+AssetsFiles.get(i)+"成功。";
       			    			mHandler.sendMessage(m2);
       						}else{
       							fails++;
       							AssetsFileID.set(i,0);
       							Message m2= Message.obtain();
       			    			m2.obj="创建文件夹"+AssetsFiles.get(i)+"失败！";
       			    			mHandler.sendMessage(m2);
       						} 
       					}else{
       						if (dir.isDirectory()) {
       							Message m2= Message.obtain();
           			    		m2.obj="目录"+AssetsFiles.get(i)+"已存在。";
           			    		mHandler.sendMessage(m2);
       						}else{
       							fails++;
           						Message m2= Message.obtain();
           			    		m2.obj=AssetsFiles.get(i)+"已存在，且不是目录！";
           			    		mHandler.sendMessage(m2);
       						} 
       					}
       				}else{
       						Boolean copyRes=CopyAssetsFile(AssetsFiles.get(i),dataPath);
       						if (copyRes==null){
       							Message m2= Message.obtain();
                   				m2.obj="文件"+AssetsFiles.get(i)+"已存在。";
                   				mHandler.sendMessage(m2);
       						}else if(copyRes){
       							Message m2= Message.obtain();
       			    			m2.obj="复制"+AssetsFiles.get(i)+"成功。";
       			    			mHandler.sendMessage(m2);
       						}else if (!copyRes){
       							fails++;
       							AssetsFileID.set(i,0);
               					Message m2= Message.obtain();
               			    	m2.obj="复制"+AssetsFiles.get(i)+"失败！";
               			    	mHandler.sendMessage(m2);
       						}
       				}
       			} 
       			Message m2= Message.obtain();
       			if(fails==0){
       			m2.what=4;m2.obj="\n"+NAME+"安装到"+dataPath+"成功。\n";
       			}else{
       			m2.what=4;m2.obj="\n"+NAME+"安装到"+dataPath+"失败！\n";
       			}
       			mHandler.sendMessage(m2);
       			
       		}else{
       			Message m1= Message.obtain();
       			m1.what=4;m1.obj="\n无法从apk中获取文件列表，请检查应用是否正确安装！\n";
       			mHandler.sendMessage(m1);
       		}
    	}
    }
       
   /**
    * Copies the program directories from GHOME into IPATH with verbose cp, posts each output line,
    * and then sets permissions on IHOME.
    */
   public class getDataFromSD extends Thread{
    	public void run(){
    		Message m= new Message();
        	m.obj="\n复制文件中……\n";
        	mHandler.sendMessage(m);
        	ArrayList<String> ress=execCmds("cd "+GHOME+"; cp -Rv Readme.txt bin etc lib libexec license share var "+IPATH,0);
        	for(int i=0;i<ress.size();i++){
        		Message m2= Message.obtain();
       			m2.obj=ress.get(i)+"\n";
       			mHandler.sendMessage(m2);
       	    	}
           	Message m2= Message.obtain();
       		m2.obj="文件复制完成。\n";
       		mHandler.sendMessage(m2);
       		setPermissions(IHOME,0);
    	}
    }
   
	   public class update_VM_list extends Thread{
	    	public void run(){
	    		ArrayList<String> ress=new ArrayList<String>();
	    		// poll every 2 s until at least one .conf file is found
	    		while(true){
		    		int num_conffile=0;
		    		// listFiles returns null when GHOME is missing or not a directory; the loop
		    		// then just keeps sleeping. If no config ever appears, the thread never ends.
		    		File[] files=new File(GHOME).listFiles();
		    		String filename;
		    		if (files!=null){
			    	    for (File file:files)
			    	    {
			    	    	filename=file.getName();
			    	        if (filename.endsWith(".conf"))
			    	        {
			    	            num_conffile+=1;
			    	            // Only names from the pass that found configs are collected,
			    	            // because the loop breaks on that same pass.
			    	            ress.add(file.getName().replace(".conf",""));
			    	        }
			    	    }
			    	    if(num_conffile>0){break;}
		    		}
	    	    	try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
	    		Message m1= Message.obtain();
                m1.what=3;
   			    m1.obj=ress;
   			    mHandler.sendMessage(m1);
	    	}
	    }
 
   /**
    * Launch thread: picks an installed home with ChooseVer, sets up tap devices if PARS asks for
    * them, and handles the display mode. It then runs CMDS, waits two seconds and lets checkvm
    * post the result. For a one-step VNC launch it finally opens a VNC viewer app.
    */
   public class runvm extends Thread{
  	public void run(){
  		ArrayList<String> ress;
  		Boolean SDLOK=false;
  		String QuitMsg="要退出虚拟机，建议在虚拟机的操作系统里关机。在qemu控制台中强制退出或杀死qemu进程可能损坏镜像。";
  		ArrayList<String> ver=ChooseVer();
  		if(ver==null||ver.size()==0){
  			Message m= Message.obtain();
   	        m.obj="不存在可运行的"+NAME+"！";
   	        mHandler.sendMessage(m);
   	        return;}
  		Message m= Message.obtain();
        m.obj="\n使用的是"+ver.get(0)+NAME+"\n";
        mHandler.sendMessage(m);
        CMDS=ver.get(1);
  		// Networking through tap runs the creatap and tapup scripts from IHOME/bin and posts every
  		// line they print.
  		if(PARS.contains("-net tap")){
  			setPermissions(IHOME,0);
  			Message m1=Message.obtain();
  			m1.obj="将尝试创建tap设备。\n";
  			mHandler.sendMessage(m1);
	  		ArrayList<String> ctap=execCmds("cd "+IHOME+"/bin;./creatap",0);
	  		if(ctap!=null && ctap.size()>0){
	  			for(int i=0;i<ctap.size();i++){
	    			Message m2=Message.obtain();
	    			m2.obj=ctap.get(i)+"\n";
	    			mHandler.sendMessage(m2);
	    			}
	  		}
			Message m9=Message.obtain();
  			m9.obj="将尝试创建tap设备。\n";
  			mHandler.sendMessage(m9);
	  		ArrayList<String> tapup=execCmds("cd "+IHOME+"/bin;./tapup",0);
	  		if(tapup!=null && tapup.size()>0){
	  			for(int i=0;i<tapup.size();i++){
	    			Message m10=Message.obtain();
	    			m10.obj=tapup.get(i)+"\n";
	    			mHandler.sendMessage(m10);
	    			}
	  		}
  		}
  		String RunningMsg;
  		// Comparing with == works because GRF only ever holds the literals assigned in its
  		// initializer or in Preparation, which are interned.
  		if(GRF=="SDL"){
  			RunningMsg="虚拟机已运行，切换到XServer XSDL就能看到虚拟机在运行了。\n"+QuitMsg;
  			if(ONES){
   			Intent intent=new Intent();
   			intent.setComponent(new ComponentName("x.org.server","x.org.server.MainActivity"));
               startActivity(intent);
               // wait at least 5 rounds, then stop as soon as XServer XSDL runs
               for(int k=0;k<10;k++){
               execCmds("sleep 2");
               Message m2=Message.obtain();
     			m2.obj="等待XServer XSDL完成启动……";
     			mHandler.sendMessage(m2);
    			if (k<4){continue;}
    			if (isRunning(MainActivity.this, "x.org.server")){break;}
               }
           	}
  			if(isRunning(MainActivity.this, "x.org.server")){
      			String XSDLMsg="XServer XSDL已运行，将启动虚拟机……";
      			Message m2=Message.obtain();
      			m2.obj=XSDLMsg;
      			mHandler.sendMessage(m2);
      			SDLOK=true;
      		}else{
      			String XSDLMsg="XServer XSDL未在运行，取消虚拟机启动！请安装并先打开XServer XSDL，或更改虚拟机配置使用VNC！";
  				Message m2=Message.obtain();
  				m2.what=2;
  				m2.obj=XSDLMsg;
  				mHandler.sendMessage(m2);
  				SDLOK=false;
  			}
  		}else if(GRF=="VNC"){
  			RunningMsg="虚拟机已运行，使用VNC客户端应用连接即可，连接地址为127.0.0.1:x（x由-vnc :x确定）。\n"+QuitMsg;
  		}else{ Message m3=Message.obtain();
 			m3.what=2;
 			m3.obj="错误：图形接口设置错误！\n";
 			mHandler.sendMessage(m3);
 			return;}
  		// The launch runs for VNC, for SDL without the one-step button even after the not-running
  		// error above, or for SDL once the X server app is seen running.
  		if(GRF!="SDL"||!ONES||SDLOK){
			Message m3= Message.obtain();
     		m3.obj="如果运行没有出错，也可以使用下面的命令来启动"+NAME+"：\n";
     		mHandler.sendMessage(m3);
     		Message m5= Message.obtain();
     		m5.obj=CMDS+"\n";
     		mHandler.sendMessage(m5);
  			ress=execCmds(CMDS,0);
  			if(ress!=null){
	   	    	for(int i=0;i<ress.size();i++){
	   	    	Message m4= Message.obtain();
	   	    	m4.obj=ress.get(i)+"\n";
	   	        mHandler.sendMessage(m4); 
	   	    	}
  			}
  			int delay=2;
  			Message m6= Message.obtain();
  			m6.obj=Integer.toString(delay)+"s后检测是否启动成功……\n";
  			mHandler.sendMessage(m6);
  			execCmds("sleep "+Integer.toString(delay));
  			checkvm(RunningMsg);
  		}

  		// Opens the viewer package named in the intent only when checkvm still counts a qemu
  		// process, then checks after two seconds that its process came up.
  		if(GRF=="VNC"&&ONES&&checkvm()>=1){
        	 Intent intent=new Intent();
        	 intent.setComponent(new ComponentName("com.realvnc.viewer.android","com.realvnc.viewer.android.ConnectionChooserActivity"));
             startActivity(intent);
             execCmds("sleep 2");
             if(!isRunning(MainActivity.this, "com.realvnc.viewer.android")){
      			 Message m7= Message.obtain();
      			 m7.obj="虚拟机已在后台运行，但未能使用VNC Viewer连接。请安装VNC客户端或使用其它客户端连接。\n";
             	 mHandler.sendMessage(m7);	   
             }
  		}
    }
 }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
           getMenuInflater().inflate(R.menu.menu, menu);
           return true;  
   }
   
   /**
    * The about item shows the name and version; the next three items open fixed web pages with
    * ACTION_VIEW, and exit finishes the activity.
    */
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
           switch (item.getItemId()) {
           case R.id.about:
               AlertDialog.Builder builder =new AlertDialog.Builder(this);
               String aboutMessage=NAME+"，全称“安卓绿色版QEMU”，是安卓上的虚拟机软件，基于QEMU及相关开源软件构建，除应用图形界面外，遵守GPL协议。\n\n"+"版本："+VER+"\n\n特点：\n"+"1.绿色，无需安装即可使用（更推荐安装后使用）；\n"+"2.快速，相比同类虚拟机更为快速，特别是支持qcow2镜像的快照功能，能极大提升启动时间；\n"+
           	   "3.灵活，使用方式灵活，可以一键启动或命令行设置不同参数启动，图形界面可自选不同的VNC应用或使用XServer XSDL；\n"+
               "4.支持所有qemu支持的镜像，包括img、iso、vmdk及qcow2等等，无镜像大小限制；\n"+"5.支持在虚拟机中使用USB设备；\n"+"6.可以同时运行多个虚拟机（目前仅针对高级用户）。\n\n"+
        	   "作者：APQ开发团队\napk图形界面及功能设计—dev_alpha，dev_beta\n"+"源码编译、运行脚本—dev_beta\n测试、社区网站提供—dev_gamma\n\n"+
               "感谢：\n"+"开源软件QEMU、busybox、KolibriOS等项目组；\n玩安卓吧所有吧友。";

               builder.setMessage(aboutMessage);      
               builder.setTitle("关于APQ");
               builder.create().show(); 
               break;
           case R.id.tieba:
           	   Intent tieba = new Intent();        
               tieba.setAction("android.intent.action.VIEW");    
               Uri tieba_url = Uri.parse("http://tieba.baidu.com/f?kw=%E7%8E%A9%E5%AE%89%E5%8D%93"); 
               tieba.setData(tieba_url);    
               startActivity(tieba);    
               break;
           case R.id.community:
           	   Intent community = new Intent();        
               community.setAction("android.intent.action.VIEW");    
               Uri community_url = Uri.parse("http://bbs.apq-site.example"); 
               community.setData(community_url);    
               startActivity(community);    
               break;
           case R.id.service:
           	   Intent service = new Intent();        
               service.setAction("android.intent.action.VIEW");    
               Uri service_url = Uri.parse("http://apq-site.example/apq/fwdt"); 
               service.setData(service_url);
               startActivity(service);    
               break;
           case R.id.exit:
               finish();
               break;
           }
           return true;
   }
}
