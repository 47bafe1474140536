/*
 * Wraps a native media library whose shared libraries load when the class initializes. Each
 * instance owns one direct buffer that it passes to most instance natives. The constructor runs
 * native_initialize once and relays its success callback. The teardown wrappers lock on that
 * buffer. Static helpers find network devices, first through native discovery and, if that finds
 * none, through an SSDP multicast search whose addresses go back to native discovery; they then
 * format the resulting DeviceInfo list as an ID string or JSON.
 */
package com.syvanex.view;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class SDAVSource {
   /**
    * Passed as the source argument to the instance natives and used as the lock in
    * disconnectSource and freeSource; discoverDevices allocates a separate buffer of the same
    * size.
    */
   public final ByteBuffer sourceBuffer = ByteBuffer.allocateDirect(49152);
   public static native void native_debug_msg(String tag, String message);
   public static native String native_devices_auth_get(ByteBuffer devices, int index);
   public static native String native_devices_base_url_get(ByteBuffer devices, int index);
   public static native int native_devices_device_id_get(ByteBuffer devices, int index);
   /**
    * discoverDevices treats a result of zero or less as nothing found; otherwise the result is the
    * exclusive bound on the index passed to the other device getters.
    */
   public static native int native_devices_discover(ByteBuffer devices, int[] ipAddrs, int ipAddrCount);
   public static native int native_devices_ip_addr_get(ByteBuffer devices, int index);
   public static native String native_devices_lineup_url_get(ByteBuffer devices, int index);
   public static native String native_devices_storage_id_get(ByteBuffer devices, int index);
   public static native String native_devices_storage_url_get(ByteBuffer devices, int index);
   public static native void native_set_debug(boolean enabled);
   public static native void native_set_debug_prefix(String prefix);

   public final native int native_audio_get_track_count(ByteBuffer source);

   public final native String native_audio_language(ByteBuffer source, int track);

   public final native int native_audio_select_track(ByteBuffer source, int track);

   public final native int native_connect(ByteBuffer source, String url, byte... data);

   public final native String native_content_advisory_get(ByteBuffer source);

   public final native void native_data_source_disconnect(ByteBuffer source);

   public final native void native_data_source_free(ByteBuffer source);

   public final native long native_get_reported_duration(ByteBuffer source);

   public final native void native_initialize(Context context, OnSuccessListener<SafetyNetApi.AttestationResponse> listener);

   public final native void native_low_memory_warning(ByteBuffer source);

   public final native String native_next_audio_track(ByteBuffer source);

   public final native int native_primary_audio_ac3_recode(ByteBuffer source);

   public final native int native_primary_audio_data_get(ByteBuffer source, ByteBuffer output, int offset, int length);

   public final native int native_primary_audio_decode(ByteBuffer source, int channels, int sampleRate, int frameSize);

   public final native int native_primary_audio_flags_get(ByteBuffer source);

   public final native void native_primary_audio_flush(ByteBuffer source);

   public final native int native_primary_audio_info_channel_count_get(ByteBuffer source);

   public final native long native_primary_audio_info_duration_get(ByteBuffer source);

   public final native int native_primary_audio_info_ready(ByteBuffer source);

   public final native int native_primary_audio_info_sample_rate_get(ByteBuffer source);

   public final native String native_primary_audio_mime_type_get(ByteBuffer source);

   public final native void native_primary_audio_pause(ByteBuffer source);

   public final native boolean native_primary_audio_present(ByteBuffer source);

   public final native long native_primary_audio_pts_get(ByteBuffer source);

   public final native void native_primary_audio_resume(ByteBuffer source);

   public final native void native_primary_audio_stop_ac3_recode(ByteBuffer source);

   public final native void native_primary_audio_stop_decode(ByteBuffer source);

   public final native int native_primary_select_normal_audio(ByteBuffer source);

   public final native int native_primary_video_data_get(ByteBuffer source, ByteBuffer output, int offset, int length);

   public final native int native_primary_video_decode(ByteBuffer source, int flags);

   public final native int native_primary_video_flags_get(ByteBuffer source);

   public final native void native_primary_video_flush(ByteBuffer source);

   public final native double native_primary_video_info_aspect_ratio_get(ByteBuffer source);

   public final native double native_primary_video_info_frame_rate_get(ByteBuffer source);

   public final native int native_primary_video_info_height_get(ByteBuffer source);

   public final native int native_primary_video_info_interlace_get(ByteBuffer source);

   public final native int native_primary_video_info_ready(ByteBuffer source);

   public final native boolean native_primary_video_info_updated(ByteBuffer source);

   public final native boolean native_primary_video_info_valid(ByteBuffer source);

   public final native int native_primary_video_info_width_get(ByteBuffer source);

   public final native boolean native_primary_video_is_reference_stream(ByteBuffer source);

   public final native String native_primary_video_mime_type_get(ByteBuffer source);

   public final native void native_primary_video_pause(ByteBuffer source);

   public final native boolean native_primary_video_present(ByteBuffer source);

   public final native long native_primary_video_pts_get(ByteBuffer source);

   public final native void native_seek_apply(ByteBuffer source);

   public final native int native_seek_progress_get(ByteBuffer source);

   public final native long native_seek_pts_get(ByteBuffer source);

   public final native void native_seek_to(ByteBuffer source, int position);

   public final native void native_set_tmp_path(String path);

   public final native String native_stream_get_error_message(ByteBuffer source);

   public final native long native_stream_is_seekable(ByteBuffer source);

   public final native int native_subtitle_data_ready(ByteBuffer source);

   public final native void native_subtitle_flush(ByteBuffer source);

   public final native String native_subtitle_get_data(ByteBuffer source);

   public final native long native_subtitle_get_data_pts(ByteBuffer source);

   public final native String native_subtitle_get_display_name(ByteBuffer source);

   public final native int native_subtitle_ready(ByteBuffer source);

   public final native int native_subtitle_select_track(ByteBuffer source, int track);

   public final native boolean native_subtitles_present(ByteBuffer source);

   public final native double native_video_compute_zoom(double videoAspect, double screenAspect, boolean fill);

   static {
      // The FFmpeg libraries load before the JNI library; if any is missing, System.loadLibrary
      // throws UnsatisfiedLinkError and the class fails to initialize.
      System.loadLibrary("avutil-56");
      System.loadLibrary("avcodec-58");
      System.loadLibrary("avformat-58");
      System.loadLibrary("swscale-5");
      System.loadLibrary("avfilter-7");
      System.loadLibrary("swresample-3");
      System.loadLibrary("com_syvanex_view_SDAVSource");
   }

   /**
    * Because the wrapper only starts a thread and returns, the native caller does not wait while
    * the caller's listener runs.
    */
   public SDAVSource(Context context, final OnSuccessListener<SafetyNetApi.AttestationResponse> listener) {
      // the attestation result is handed to the listener on its own thread
      this.native_initialize(context, new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
         public void onSuccess(final SafetyNetApi.AttestationResponse response) {
            (new Thread(new Runnable() {
               public void run() {
                  listener.onSuccess(response);
               }
            })).start();
         }
      });
   }

   /**
    * Joins nonzero IDs as eight-digit uppercase hex with '|' and adds a trailing ':'; zero IDs are
    * skipped, and with none left the result is empty. Example: IDs 0x1234ABCD, 0 and 0x10 give
    * "1234ABCD|00000010:".
    */
   public static String formatDeviceIds(List<DeviceInfo> devices) {
      StringBuilder builder = new StringBuilder();
      Iterator<DeviceInfo> iterator = devices.iterator();

      while(iterator.hasNext()) {
         DeviceInfo device = iterator.next();
         if(device.deviceId != 0) {
            // The builder is empty only before the first ID, so '|' goes between IDs, never in
            // front.
            if(!builder.toString().isEmpty()) {
               builder.append("|");
            }

            builder.append(String.format("%08X", device.deviceId));
         }
      }

      if(builder.length() > 0) {
         builder.append(":");
      }

      return builder.toString();
   }

   /**
    * array() passes the whole backing array, ignoring position and limit, and throws for a direct
    * or read-only buffer.
    */
   public int connect(String url, ByteBuffer data) {
      return this.native_connect(this.sourceBuffer, url, data.array());
   }

   public static List<DeviceInfo> discoverDevices() {
		List<DeviceInfo> devices = new ArrayList<>();
		ByteBuffer buffer = ByteBuffer.allocateDirect(49152);
		// Only a result of zero or less from this address-free discovery triggers the SSDP
		// fallback.
		int count = native_devices_discover(buffer, null, 0);
		if(count <= 0) {
			// fall back to an SSDP search and hand the found addresses to the native discovery
			Collection<InetAddress> addresses = new ArrayList<>();
			// With DOTALL and MULTILINE, "HDHomeRun" may appear anywhere before a line
			// starting "Location:", and the host runs up to the next colon, so a Location URL
			// without an explicit port does not match.
			Pattern pattern = Pattern.compile("HDHomeRun.*^Location: https?://([^:]+):", Pattern.DOTALL | Pattern.MULTILINE);
			List<String> hosts = new ArrayList<>();

			try (MulticastSocket socket = new MulticastSocket()) {
				InetAddress group = InetAddress.getByName(System.getProperty("syvanex.ssdp.group", "239.255.255.250"));
				socket.joinGroup(group);
				socket.setSoTimeout(1000);
				socket.setBroadcast(true);
				String request = "M-SEARCH * HTTP/1.1\r\nHost: 239.255.255.250:1900\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n\r\n";
				// 127 is the byte length of the request string, so editing the request means
				// changing it in all three sends; repeated replies from one host are dropped when
				// collected.
				socket.send(new DatagramPacket(request.getBytes(), 127, group, 1900));
				socket.send(new DatagramPacket(request.getBytes(), 127, group, 1900));
				socket.send(new DatagramPacket(request.getBytes(), 127, group, 1900));

				while(true) {
					// Replies longer than 512 bytes are truncated, which can cut off the Location
					// line.
					DatagramPacket packet = new DatagramPacket(new byte[512], 512);

					try {
						socket.receive(packet);
					} catch (IOException e) {
						// receive timed out: no more replies
						socket.leaveGroup(group);
						socket.close();

						// Names resolve only after the socket closes; a failed lookup jumps to the
						// outer catch, leaving earlier addresses in place.
						Iterator<String> iterator = hosts.iterator();

						while(iterator.hasNext()) {
							String host = iterator.next();
							addresses.add(InetAddress.getByName(host));
						}
						break;
					}

					Matcher matcher = pattern.matcher(new String(packet.getData(), 0, packet.getLength()));
					if(matcher.find()) {
						String host = matcher.group(1);
						if(!hosts.contains(host)) {
							hosts.add(host);
						}
					}
				}
			} catch (IOException e) {
			}

			// With no addresses, the empty list is returned and native discovery is not called
			// again.
			if(addresses.size() == 0) {
				return devices;
			} else {
				int[] ipAddrs = new int[addresses.size()];
				int index = 0;

				for(Iterator<InetAddress> iterator = addresses.iterator(); iterator.hasNext(); ) {
					InetAddress address = iterator.next();
					byte[] bytes = address.getAddress();
					int ipAddr = 0;
					int length = bytes.length;

					for(int i = 0; i < length; ++i) {
						ipAddr = ipAddr << 8 | bytes[i] & 255;
					}

					ipAddrs[index] = ipAddr;
					++index;
				}

				// If this second count is still zero or less, the loop below adds nothing.
				count = native_devices_discover(buffer, ipAddrs, ipAddrs.length);
			}
		}

		for(int i = 0; i < count; ++i) {
			DeviceInfo device = new DeviceInfo();

			try {
				// BigInteger's two's-complement bytes turn 0xC0A80105, negative as an int, back
				// into C0 A8 01 05; any exception skips the device.
				device.ipAddress = InetAddress.getByAddress(BigInteger.valueOf(native_devices_ip_addr_get(buffer, i)).toByteArray());
			} catch (Exception e) {
				continue;
			}

			device.baseUrl = native_devices_base_url_get(buffer, i);
			// An empty base URL leaves discoverUrl unassigned.
			if(device.baseUrl.length() > 0) {
				device.discoverUrl = device.baseUrl + "/discover.json";
			}

			device.deviceAuth = native_devices_auth_get(buffer, i);
			device.deviceId = native_devices_device_id_get(buffer, i);
			device.storageId = native_devices_storage_id_get(buffer, i);
			device.storageUrl = native_devices_storage_url_get(buffer, i);
			device.lineupUrl = native_devices_lineup_url_get(buffer, i);
			devices.add(device);
		}

		return devices;
   }

   /**
    * clear() sets position 0 and limit to capacity, so the native call always writes from offset 0
    * with the full capacity as length.
    */
   public int readAudioData(ByteBuffer output) {
      output.clear();
      int position = output.position();
      return this.native_primary_audio_data_get(this.sourceBuffer, output, position, output.limit() - position);
   }

   public void disconnectSource() {
      // Shares its lock with freeSource so the two never overlap on one instance; the read and
      // query wrappers take no lock.
      synchronized(this.sourceBuffer) {
         this.native_data_source_disconnect(this.sourceBuffer);
      }
   }

   public int readVideoData(ByteBuffer output) {
      output.clear();
      int position = output.position();
      return this.native_primary_video_data_get(this.sourceBuffer, output, position, output.limit() - position);
   }

   public void freeSource() {
      synchronized(this.sourceBuffer) {
         this.native_data_source_free(this.sourceBuffer);
      }
   }

   public int getAudioChannelCount() {
      return this.native_primary_audio_info_channel_count_get(this.sourceBuffer);
   }

   public boolean hasVideo() {
      return this.native_primary_video_present(this.sourceBuffer);
   }

   public static String toJson(List<DeviceInfo> devices) {
      JSONArray array = new JSONArray();
      Iterator<DeviceInfo> iterator = devices.iterator();

      while(iterator.hasNext()) {
         array.put(iterator.next().toJson());
      }

      return Pattern.compile("\\/", Pattern.LITERAL).matcher(array.toString()).replaceAll(Matcher.quoteReplacement("/"));
   }
}
