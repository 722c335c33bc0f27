/*
 * Runs local programs and turns their output into results: processCmd starts a command and reads
 * its merged output. Its LD_LIBRARY_PATH puts the work directory's thirdparty libraries first. It
 * returns either the trimmed lines or a list headed by "ERROR", using checkIfCmdSucess for the
 * exit status and getAndLogCmdError for the error stream. getNDCPortByShell runs the
 * connection-settings script through processCmd and parses its key=value lines into the request
 * DTO. It then maps servers that name this host to loopback and clears the NDC address in inbound
 * mode.
 */
package com.dorrerio.cavmon.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Vector;

public class AdminServerUtility {
   /**
    * Used as the source name in most log calls here; the error logs in processCmd pass the command
    * itself instead.
    */
   private static String className = "AdminServerUtility";
    /**
     * Runs cmd with cmdArgs and returns the trimmed output lines. On any failure it returns
     * "ERROR" as element 0 followed by one message line and, for a non-zero exit, the command's
     * output lines; callers test only element 0 for that marker.
     */
    public static Vector<String> processCmd(String cmd, String cmdArgs, AdminServerLog logger) {
       Vector vector = new Vector();

       Process child = null;
       BufferedReader stdInput = null;
       try {
          ProcessBuilder processBuilder = null;
          // A non-blank cmdArgs is joined to cmd and the whole string is split on runs of
          // whitespace, so no argument can hold a space and quotes pass through as literal
          // characters; e.g. "script -a x" becomes [script, -a, x]. Without args, cmd is used as a
          // single token.
          if(cmdArgs != null && !cmdArgs.trim().isEmpty()) 
            processBuilder = new ProcessBuilder((cmd + " " + cmdArgs).trim().split("\\s+"));
          else
            processBuilder = new ProcessBuilder(cmd);  
          Map environment = processBuilder.environment();
          String ldpath = (String) environment.get("LD_LIBRARY_PATH");
          // The work directory's thirdparty/lib is placed before any inherited LD_LIBRARY_PATH, so
          // the child finds those libraries first.
          String easyAntLdPath = AdminServerHelper.getWorkPath() + "/thirdparty/lib/";
          if(ldpath != null)
            easyAntLdPath = easyAntLdPath + ":" + ldpath;
          environment.put("LD_LIBRARY_PATH", easyAntLdPath);

          // With stderr merged into stdout, the error stream read below ends at once, so error
          // text arrives among the output lines.
          processBuilder.redirectErrorStream(true);
          child = processBuilder.start();
          
          if(child != null)
          {
            // Any non-blank text from this call ends processing with an ERROR result before the
            // output is read.
            String errMsg = getAndLogCmdError(cmd, child, logger);
            if(errMsg != null && !errMsg.trim().equals("")) {
              vector.add("ERROR");
              vector.add("Get Error stream... Error in executing command " + cmd
                            +"\n" + errMsg);
              return vector;
            }
            // The output is read to its end before waiting for the exit code, so a child with more
            // output than the pipe holds is not blocked; it is returned when the exit code is 0.
            stdInput = new BufferedReader(
                            new InputStreamReader(child.getInputStream()));
            Vector<String> outputLines = new Vector<String>();
            String output;

            // Each line is trimmed, so blank lines stay as empty strings and indentation is lost.
            while ((output = stdInput.readLine()) != null) {
               output = output.trim();
               outputLines.add(output);
            }
            if(checkIfCmdSucess(child, cmd, logger))
            {
              vector.addAll(outputLines);
            }
            else
            {
              vector.add("ERROR");
              vector.add("Not getting success... Error in executing command " + cmd);  
              // With stderr merged into stdout, the command's error text is among these lines.
              vector.addAll(outputLines);
              logger.errorLog(cmd, "processCmd", "", "", vector.toString());
            } 
          }
          else
          {
              vector.add("ERROR");
              vector.add("Process null... Error in executing command " + cmd);  
              logger.errorLog(cmd, "processCmd", "", "", vector.toString());
          } 
       } catch (Exception e) {
         // Clearing first means a failure after partial results still yields only the ERROR marker
         // and one message.
         vector.clear();
         vector.add("ERROR");
         vector.add("Exception in executing command " + cmd);  
         logger.stackTraceLog(className, "processCmd", "", "", "Exception in executing command", e);
       } 
       finally {
           if(stdInput != null)
           {
             try {
               stdInput.close();
             } catch (IOException ignore) {
             }
           }
           // The child is destroyed on every path, even after a normal exit, and only after the
           // reader is closed.
           if(child != null)
           {
             child.destroy();
             child = null;
           }
       }
       return vector;
    }

  private static boolean checkIfCmdSucess(Process child, String cmd, AdminServerLog logger) {
    int retValue=0;
    int retWaitValue=0;
    try{
      logger.debugLog(className, "checkIfCmdSucess","","","Waiting for child.exitValue(). command is = " + cmd );
     if(child != null)
     {
       // waitFor blocks until the child ends and returns its exit status; exitValue then reads
       // that same status, so true means the status was 0.
       retWaitValue = child.waitFor();
       if(retWaitValue == 0)
       {   
         retValue = child.exitValue();
         if(retValue != 0)
         {  
           logger.errorLog(className, "checkIfCmdSucess","","","Command(" + cmd + ") execution error. Exit value = " + retValue );
           return false;
         }  
         return true;
       } else {    
         logger.errorLog(className, "checkIfCmdSucess","","","Command(" + cmd + ") execution error. Wait exit value = " + retWaitValue );
         return false; 
       } 
     } else {
          logger.errorLog(className, "checkIfCmdSucess","","","Command(" + cmd + ") execution error ");
          return false;
     } 
    } catch (InterruptedException e){
       // An interrupt while waiting is logged and counts as a failed command.
       logger.stackTraceLog(className, "checkIfCmdSucess","","","Exception in checking command(" + cmd + ") successfully over.",e);
      return false;
    }
    
  }

  private static String getAndLogCmdError(String cmd, Process child, AdminServerLog logger)
  {
    try
    {
      BufferedReader stdError = new BufferedReader(new InputStreamReader(child.getErrorStream()));
      // Each line is appended behind a newline, so lines a and b give "\na\nb"; no lines give an
      // empty string, which processCmd treats as no error.
      String aline, error = "";
      boolean isError = false;

      while((aline = stdError.readLine()) != null) {
         error = error + "\n" + aline;
         isError = true;
      }
      
      if(isError)
        logger.errorLog(className, "getAndLogCmdError","","","Command- \"" + cmd + "\" returns following error stream:" 
                                                        + error);
      stdError.close();

      return error;
    } catch (IOException e) {
      logger.debugLog(className, "getAndLogCmdError","","","Exception in logging process error stream." + e.getMessage());
      logger.stackTraceLog(className, "getAndLogCmdError","","","Exception in logging process error stream = ",e);
      return "";
    }
 }
 
   /**
    * Executes nsi_agent_connection_settings script passed in shell and
    * gets the key value by '=' delemiter
    * and set the value of nsc port,nsc ip,fwd_mode , host-my_host, server ip,, msg
    * @param req
    */
 public static NDCInfoDTO getNDCPortByShell(NDCInfoDTO req, AdminServerLog logger) {
   String GROUP_LOCALHOST = "127.0.0.1";
    logger.debugLogAlways(className, "getNDCPortByShell", "", "", "Method Called. CmdArgs = " + req.getCmdArgs());
    Vector vector = AdminServerUtility.processCmd(AdminServerHelper.getWorkPath() + "/bin/nsi_agent_connection_settings", req.getCmdArgs(), logger);
    logger.debugLogAlways(className, "getNDCPortByShell", "", "", "VectorResponse = " + vector);

    // Element 0 starting with ERROR marks a processCmd failure, though script output whose first
    // line starts with ERROR takes this path too; the remaining elements are appended to the DTO's
    // error text, each after a newline.
    if(vector.size() > 0 && ((String)vector.get(0)).startsWith("ERROR"))
    {
      for(int i = 1; i < vector.size(); i++) {
        req.getErrMsg().append("\n" + (String)vector.get(i));
      }
      req.setSuccess(false);
      return req;
    }

    // Only the text between the first and second '=' is used as the value; a line with no '=' or
    // an empty value gives one part and is skipped.
    for(int i = 0; i < vector.size(); i++) {
      String[] keyValue = ((String)vector.get(i)).split("=");
      if(keyValue.length > 1)
      {        
        if(keyValue[0].startsWith("cmode"))         req.setcMode(Integer.parseInt(keyValue[1]));
        else if(keyValue[0].startsWith("ndc_ip"))   req.setNdcIp(keyValue[1]);
        else if(keyValue[0].startsWith("ndc_port")) req.setNdcPort(Integer.parseInt(keyValue[1]));
        else if(keyValue[0].startsWith("my_host"))  req.setMyHost(keyValue[1]);
        else if(keyValue[0].startsWith("server_ip"))req.setServerIp(keyValue[1]);
        else if(keyValue[0].startsWith("server"))   req.setServer(keyValue[1]);
        else if(keyValue[0].startsWith("topology")) req.setTopolgy(keyValue[1]);
        else if(keyValue[0].startsWith("msg"))      req.getErrMsg().append(keyValue[1]);
        else if(keyValue[0].startsWith("create_ts"))req.setCreateTimeStamp(Long.parseLong(keyValue[1]));
        else if(keyValue[0].startsWith("created_by")) req.setCreatedBy(keyValue[1]);
        else if(keyValue[0].startsWith("auto_scale")) req.setAutoScale(Integer.parseInt(keyValue[1]));
      }
    }

    // A server that names this host becomes loopback. The IP comparison ignores case, but the
    // server comparison does not.
    if(req.getServerIp() != null) {
      if(req.getServerIp().trim().equalsIgnoreCase(req.getMyHost()))
        req.setServerIp(GROUP_LOCALHOST);
    }
    if(req.getServer() != null)  {
      if(req.getServer().trim().equals(req.getMyHost()))
        req.setServer(GROUP_LOCALHOST);
    }

    logger.debugLogAlways(className, "getNDCPortByShell", "", "", "After setting value. ServerIP = " + req.getServerIp() + ", Server = " +  req.getServer());


    // Inbound mode clears the NDC IP to null and the port to -1, overriding any ndc_ip or ndc_port
    // parsed above.
    if(req.getcMode() == AdminServer.IN_BOUND_MODE)
    {
      req.setNdcIp(null);
      req.setNdcPort(-1);
    }
    
    return req;
  }
}
