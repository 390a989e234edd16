/*
 * Runs a one-shot HTTP billing order and keeps its progress in static fields that callers poll.
 * doInStateOrdering advances state from check to start to ordering and creates an OrderService,
 * whose constructor starts a thread running run. run posts to the billing URL through a gateway
 * proxy, reads the status value from the reply, and sets state to complete or error with matching
 * message lines. messages returns the lines for the current state, and the paid flag is kept in
 * the buyGame record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The service that performs http-based content ordering.
 */
public final class OrderService implements Runnable {

  /**
   * While true, run takes the network path; otherwise it settles from errorCode alone.
   */
  private boolean running = true;
  /**
   * Lines shown in the start state: the game names, provider, price and the instruction to confirm
   * or exit.
   */
  private static final String[] gameInfo = {
      "游戏名称：",
      "盖楼高手",
      "狂顶俄罗斯",
      "服务提供商:",
      "示例科技",
      "资费说明:", 
      "5元", 
      "点击“确认”按钮",

      "确认购买，一次激",
      "活。终身使用。激",
      "活需联网。如您曾激",
      "活过本游戏则此次",
      "激活不扣费。右软键",
      "退出。" };
  private static final String[] purchaseMessages = {
      "",
      "您已购买成功",
      "请继续游戏。",
      "",
      "扣除话费5元",
      "",
      ""
  };
  private static final String[] activateMessages = {
    "",
    "激活成功",
    "本次激活不扣费",
    "请继续游戏",
    "",
    "",
      ""
  };
  /**
   * Decides between the purchase and the activation lines on completion; run sets it from the
   * status code.
   */
  private static boolean isBillable = true;

  /**
   * Service states.
   */
  private static final byte STATE_CHECK = 0;
  private static final byte STATE_START = 1;
  private static final byte STATE_ORDERING = 2;
  /**
   * Complete state. The subscription is successful. The activation is OK.
   */
  private static final byte STATE_COMPLETE = 3;

  /**
   * Error state. The subscription fails. The activation is busted.
   */
  private static final byte STATE_ERROR = 4;

  private static int times = 10;
  /**
   * Holds the running OrderService so START creates at most one; it is cleared on complete or
   * error.
   */
  private static OrderService jSister;
  private static final String[] connectingMessages = {
      "",
      "",
      "",
      "", "",
      "正在连接网络",
      "请稍候……",
      "",

  };
  /**
   * Nine lines; run and clean rewrite only slots length-4 to length-1, so the first five lines
   * stay fixed.
   */
  private static final String[] errorMessages = {
      "",
      "",
    "激活失败",
    "", "", "", "", "", "",

  };
  
  /**
   * Returned and stored by doInStateOrdering once the order is done; it lies outside the internal
   * 0 to 4 states, so messages gives an empty array for it.
   */
  public static final byte STATE_COMPLETED = 6;


  private static boolean payed = false;
  private static String responseCode = "";
  private static String errorCode = "";
  /**
   * Shared between the polling caller and the run thread. It starts at -1, which doInStateOrdering
   * ignores, so nothing happens until it is set to 0, STATE_CHECK.
   */
  public static int state = -1;
  private static int delay = 280;
  public static int counter = 0;


  /**
   * Throws NumberFormatException for an empty or non-numeric code, and run's catch turns that into
   * the network-settings error.
   */
  private static int key2int(String s) {
    return Integer.valueOf(s).intValue();
  }
  public void run() {
    if (running) {
      String urlRequest;


      HttpConnection connection = null;
      InputStream inputStream = null;
      urlRequest = "http://billing.example/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&channelId=1000";
        
      String host_value = null;
      int host_key_index = 0;

      int processIndex = 0;
      // route the request through the gateway proxy, passing the real host in a header
      if ((processIndex = urlRequest.indexOf("//")) != -1) {
        host_key_index = processIndex + 2;
          if ((processIndex = urlRequest.indexOf('/', processIndex + 2)) != -1) {
            host_value = urlRequest.substring(host_key_index, processIndex);
            urlRequest = "http://" + gateway()
                        + urlRequest.substring(processIndex);
          } else {
            host_value = urlRequest.substring(host_key_index);
            urlRequest = "http://" + gateway();
          }
      }
    
      try {
          connection =
              (HttpConnection) Connector.open(urlRequest, Connector.READ,
                                              true);
          if (host_value != null) {
            connection.setRequestProperty("X-Online-Host", host_value);
          }
          connection.setRequestMethod(HttpConnection.POST);
          connection.setRequestProperty(
            "accept",
            "application/vnd.oma.dd+xml, */*");
          connection.setRequestProperty("User-Agent",
                                  "Profile/MIDP-2.0 Configuration/CLDC-1.0");
          connection.setRequestProperty("Content-Length", "0");
          connection.setRequestProperty("Content-Language", "en-US");
          if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
            inputStream = connection.openInputStream();
          }

          {
              // The body is read only when its length is known and positive; otherwise
              // responseCode keeps its previous value, which clean leaves empty.
              final int length = (int) connection.getLength();
              if (length > 0) {
                int read = 0;
                byte[] buffer = new byte[length];

                // read may return fewer bytes than asked, so the loop resumes at offset read until
                // length bytes arrive or the stream ends with -1.
                for (int readCount = 0;
                    read != length && readCount != -1;
                    read += readCount) {
                  readCount =
                      inputStream.read(buffer, read,
                                              length - read);
                }
                
                String responseBodyString = new String(buffer);

                int i = responseBodyString.indexOf("hRet=");
                String s = responseBodyString.substring(i + 5);

                String hretStr = s.substring(0, s.indexOf("\r"));

                // The status value runs from just after status= up to the next carriage return, so
                // a body containing status=1300 followed by CRLF yields 1300.
                i = responseBodyString.indexOf("status=");
                s = responseBodyString.substring(i + 7);

                responseCode = s.substring(0, s.indexOf("\r"));
              }
            }

          if (responseCode.equals("1500") && !errorCode.equals(""))
            responseCode = errorCode;
          // 1300 completes as a billed purchase and saves the paid flag; 1301 completes as an
          // unbilled activation without calling saveData.
          if (responseCode.equals("1300")) {
            isBillable = true;
            state = STATE_COMPLETE;
            payed = true;
            saveData();

          } else if (responseCode.equals("1301")) {
            isBillable = false;
            state = STATE_COMPLETE;
            payed = true;

          }

          else if (responseCode.equals("1316")) {
            errorMessages[errorMessages.length - 3] = "请确认您已经";
            errorMessages[errorMessages.length - 2] = "定购了包月套餐";
            errorMessages[errorMessages.length - 1] = "状态码："
                + responseCode;
            state = STATE_ERROR;
          }

          else if (responseCode.equals("115")) {
            errorMessages[errorMessages.length - 3] = "您还没有订购本";
            errorMessages[errorMessages.length - 2] = "业务，请先订购";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("118")) {
            errorMessages[errorMessages.length - 3] = "您已经订购本";
            errorMessages[errorMessages.length - 2] = "业务";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("139")) {
            errorMessages[errorMessages.length - 3] = "您的手机号码无";
            errorMessages[errorMessages.length - 2] = "法使用本业务";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("140")) {
            errorMessages[errorMessages.length - 3] = "您没有点播本";
            errorMessages[errorMessages.length - 2] = "业务";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("141")) {
            errorMessages[errorMessages.length - 3] = "您的手机号码无";
            errorMessages[errorMessages.length - 2] = "法使用本业务";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("1832")) {
            errorMessages[errorMessages.length - 3] = "此业务未上线，";
            errorMessages[errorMessages.length - 2] = "敬请期待";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("1836")) {
            errorMessages[errorMessages.length - 3] = "此业务待测试";
            errorMessages[errorMessages.length - 2] = "状态码：" + responseCode;
            errorMessages[errorMessages.length - 1] = "";
            state = STATE_ERROR;
          } else if (responseCode.equals("1874")) {
            errorMessages[errorMessages.length - 3] = "您的手机号码无";
            errorMessages[errorMessages.length - 2] = "法使用本业务";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("1875")) {
            errorMessages[errorMessages.length - 3] = "无法获取您的手";
            errorMessages[errorMessages.length - 2] = "机号请稍候再试";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (responseCode.equals("1877")) {
            errorMessages[errorMessages.length - 3] = "请使用手机访问";
            errorMessages[errorMessages.length - 2] = "状态码：" + responseCode;
            errorMessages[errorMessages.length - 1] = "";
            state = STATE_ERROR;
          } else if (responseCode.equals("1500")) {
            errorMessages[errorMessages.length - 3] = "请从正规渠道";
            errorMessages[errorMessages.length - 2] = "下载本业务";
            errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
            state = STATE_ERROR;
          } else if (key2int(responseCode) >= 9000) {
            errorMessages[errorMessages.length - 3] = "系统繁忙,";
            errorMessages[errorMessages.length - 2] = "请您稍后再试";
            errorMessages[errorMessages.length - 1] = "状态码："
                + key2int(responseCode);

            state = STATE_ERROR;
          } else {
            // Unlisted codes write only slot length-4, leaving the last three slots as they were.
            errorMessages[errorMessages.length - 4] = "错误号:" + responseCode;
            state = STATE_ERROR;
          }
          if (inputStream != null) {
            inputStream.close();
          }
          if (connection != null) {
            connection.close();
          }

        } catch (Exception e) {

          // Any exception, including a failed connection, ends in the error state with the
          // network-settings hint.
          state = STATE_ERROR;

          errorMessages[errorMessages.length - 3] = "请确认您已经";
          errorMessages[errorMessages.length - 2] = "正确地配置了";
          errorMessages[errorMessages.length - 1] = "手机的上网方式";

          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException ex1) {
              ex1.printStackTrace();
            }
          }
          if (connection != null) {
            try {
              connection.close();
            } catch (IOException ex1) {
              ex1.printStackTrace();
            }
          }

      }

    } else {

      // Without the network, the outcome depends only on errorCode; anything other than 1300 or
      // 1301 is reported as code 1500.
      if (errorCode.equals("1300")) {
        responseCode = "1300";
        isBillable = true;
        state = STATE_COMPLETE;
        payed = true;
        saveData();

      } else if (errorCode.equals("1301")) {
        responseCode = "1301";
        isBillable = false;
        state = STATE_COMPLETE;
        payed = true;

      } else {
        responseCode = "1500";
        errorMessages[errorMessages.length - 3] = "请从正规渠道";
        errorMessages[errorMessages.length - 2] = "下载本业务";
        errorMessages[errorMessages.length - 1] = "状态码：" + responseCode;
        state = STATE_ERROR;
      }
    }

  }

  /**
   * Writes one byte, 1 when paid, into record 1 of buyGame. The store is opened without create, so
   * on a missing store the exception is printed and nothing is saved.
   */
  private static void saveData()
  {
    
    byte[] info = new byte[2];         

    try {
      RecordStore recordStore = RecordStore.openRecordStore("buyGame", false);
      RecordStore buyStore = recordStore; 

      info[0] = (byte) (payed?1:0);

      buyStore.setRecord(1, info, 0, 1);

      recordStore.closeRecordStore();

    }
    catch (Exception e) {
      e.printStackTrace();

    }
    
    
  }
  
  /**
   * Reads the paid flag from the first byte of record 1. If buyGame does not exist, it creates it
   * with a one-byte record holding 0, marks the game unpaid and writes that through saveData.
   * Other errors are printed and leave payed unchanged.
   */
  private static boolean loadData()
  {
    byte[] info = new byte[1];
    
    try {
      RecordStore recordStore = RecordStore.openRecordStore("buyGame", false);
      RecordStore buyStore = recordStore; 
      
      info =buyStore.getRecord(1);
      payed = (info[0]==1);
    }
    catch (RecordStoreNotFoundException ex){
      try{
        RecordStore recordStore = RecordStore.openRecordStore("buyGame", true);
        RecordStore buyStore = recordStore; 
               
        buyStore.addRecord(info,0,1);                
        recordStore.closeRecordStore();

       }
      catch (Exception e) {
          e.printStackTrace();
      }   
      
      payed = false;
      
      saveData();
   }
    
    catch (Exception e) {
      e.printStackTrace();
    }
    return payed;    
  }
  
  /**
   * Advances the order one step per call and returns STATE_COMPLETED, 6, when done, else 0. CHECK
   * goes to COMPLETED if already paid, or to START; START goes to ORDERING and starts the worker;
   * ORDERING returns 0 until run changes state; COMPLETE and ERROR both reset through clean.
   */
  public static int doInStateOrdering(int in /* inputKey */) {
    switch (state) {
      case STATE_CHECK:
      {
        loadData();
        if(payed)
        {
          state = STATE_COMPLETED;
          return STATE_COMPLETED;
        }
          
        state = STATE_START;
        delay = 280;

        break;
      }       
      case STATE_START: {

        state = STATE_ORDERING;
        
        // The constructor starts the thread, so creating jSister launches run.
        if (jSister == null) {
          jSister = new OrderService();
        }
        break;
      }

      case STATE_COMPLETE: {
        jSister = null;
        // clean sets state back to CHECK, and the next line overrides it with COMPLETED.
        clean();
        state = STATE_COMPLETED;
        return STATE_COMPLETED;
      }
      case STATE_ERROR: {
        jSister = null;
        // After an error, clean returns state to CHECK, so the next call rechecks the stored flag
        // and can order again.
        clean();
        break;
      }

    }
    return 0;
  }

  /**
   * The gateway proxy: the system property billing.gateway, else the operator's.
   */
  private static String gateway() {
    final String gateway = System.getProperty("billing.gateway");
    return gateway != null ? gateway : "10.0.0.172:80";
  }

  /**
   * The lines to show for the current state.
   */
  public static String[] messages() {
    // CHECK, COMPLETED and the initial -1 fall through to the empty array.
    switch (state) {
      case STATE_START:
        return gameInfo;
      case STATE_ORDERING:
        return connectingMessages;
      case STATE_COMPLETE:
        return isBillable ? purchaseMessages : activateMessages;
      case STATE_ERROR:
        return errorMessages;
      default:
        return new String[0];
    }
  }

  /**
   * Empties responseCode and all four writable error slots so an old code does not show on the
   * next attempt.
   */
  private static void clean() {
    state = STATE_CHECK;
    responseCode = "";
    errorMessages[errorMessages.length - 4] = "";
    errorMessages[errorMessages.length - 3] = "";
    errorMessages[errorMessages.length - 2] = "";
    errorMessages[errorMessages.length - 1] = "";
  }

  /**
   * Each instance starts its own thread running run at once.
   */
  public OrderService() {
    Thread t;

    t = new Thread(this);

    t.start();

  }

}
