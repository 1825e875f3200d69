/*
 * Runs location tracking as a service that shares its state through static fields of HomeActivity.
 * onStartCommand checks location permission, sends any last known fix from the best enabled
 * provider, then requests GPS and network updates for the two HomeActivity listeners and counts
 * satellites through a GPS status listener. Every result is sent as a message code to
 * HomeActivity.locationHandler. The LocationListener methods switch between GPS and network as
 * providers change, re-reading the interval and distance each time, and onDestroy removes what
 * onStartCommand registered.
 */
package com.brilenor.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.brilenor.activities.HomeActivity;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

import java.util.Iterator;

public class MyLocationService extends Service implements LocationListener {

    /**
     * Static and set only in onStartCommand; onDestroy and iniTimeDistance read it, so they rely
     * on a start having run first.
     */
    private static Context context;
    //当前的最小时间和最小距离
    private String min_distance;
    /**
     * Both hold decimal text filled by iniTimeDistance; min_time is in milliseconds.
     */
    private String min_time;
    /**
     * Starts at 0, so an event other than a satellite update that arrives before the first count
     * sends 0.
     */
    private int satellitesNum;

    /**
     * Message codes, all sent to HomeActivity.locationHandler.
     */
    public static final int NO_PERMISSION = 12;
    public static final int NO_PROVIDER = 22;
    public static final int NUM_SATE = 32;
    public static final int LOCATION = 52;
    public static final int NO_SINGLE = 42;


    /**
     * onBind returns null, so clients cannot bind; the service works through start commands.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 初始化上下文
        context = getApplicationContext();
        // 开启相关的定位服务
        Criteria criteria = getCriteria();
        // Chosen only to read a last known fix; the update requests below name the GPS and network
        // providers directly. With enabledOnly true the result is null when no enabled provider is
        // found.
        String bestProvider = HomeActivity.locationManager.getBestProvider(criteria, true);

        // 第一判断是否有相应的权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 这里没有相应的权限发送相应的消息
            HomeActivity.locationHandler.obtainMessage(NO_PERMISSION).sendToTarget();
        } else {
            // 这里开启相应的定位服务，判断是否有可以用的drivers
            if (bestProvider != null) {
                Location lastKnownLocation = HomeActivity.locationManager.getLastKnownLocation(bestProvider);
                if (lastKnownLocation != null) {
                    HomeActivity.locationData = lastKnownLocation;
                    // The cached fix is published the same way as a fresh one in
                    // onLocationChanged; a null cache sends nothing.
                    HomeActivity.locationHandler.obtainMessage(LOCATION).sendToTarget();
                }
            } else {
                // NO_PROVIDER does not stop the requests below, which run either way.
                HomeActivity.locationHandler.obtainMessage(NO_PROVIDER).sendToTarget();
            }

            // 开始定位服务，这里的不管有没有定位的数据返回都要开启定位服务
            // 注意GPS和Network的策略

            // 首先获取前面定位服务设定的时间和距离
            iniTimeDistance();
            // min_time is in ms (iniTimeDistance turns the stored seconds into ms) and min_distance
            // in metres. Integer.decode also accepts hex and octal, so "010" gives 8, and
            // non-numeric text throws NumberFormatException. GPS and network run together with
            // separate HomeActivity listeners.
            HomeActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Integer.decode(min_time), Integer.decode(min_distance), HomeActivity.gpsListener);
            HomeActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Integer.decode(min_time), Integer.decode(min_distance), HomeActivity.networkListener);

            // 添加相应的信号的监听类
            HomeActivity.locationManager.addGpsStatusListener(statusListener);

        }
        return super.onStartCommand(intent, flags, startId);
    }

    // 卫星的状态改变时调用
    private GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Only satellite-status events recount. Other events resend the last satellitesNum. A
            // null manager sends nothing.
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (HomeActivity.locationManager != null) {
                        // 获取相应的卫星的状态
                        GpsStatus gpsStatus = HomeActivity.locationManager.getGpsStatus(null);
                        // 获取最大的卫星颗数
                        int maxSatellites = gpsStatus.getMaxSatellites();
                        // 创建迭代器
                        Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                        // The count restarts at each satellite-status event; every satellite the
                        // status lists is counted, whether or not it is used in a fix, and the
                        // loop stops once the count passes maxSatellites.
                        satellitesNum = 0;
                        while (iters.hasNext() && satellitesNum <= maxSatellites) {
                            iters.next();
                            satellitesNum++;

                        }

                    } else {
                        return;
                    }
                    break;
            }
            // 发送消息更新卫星的数量
            HomeActivity.locationHandler.obtainMessage(NUM_SATE, satellitesNum).sendToTarget();
        }
    };

    // 取消相关的定位监听信息
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the permission branch of onStartCommand, so listeners are removed only in the
        // case where they were registered.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            HomeActivity.locationManager.removeUpdates(HomeActivity.gpsListener);
            HomeActivity.locationManager.removeUpdates(HomeActivity.networkListener);
            HomeActivity.locationManager.removeGpsStatusListener(statusListener);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // 保存最新的位置并通知主页面
        HomeActivity.locationData = location;
        HomeActivity.locationHandler.obtainMessage(LOCATION).sendToTarget();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

                // Reports NO_SINGLE for any provider going out of service; a GPS pause adds
                // network updates again, and GPS becoming available removes them so GPS alone
                // remains. Requesting again with the same listener replaces its earlier request.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        HomeActivity.locationHandler.obtainMessage(NO_SINGLE).sendToTarget();
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        if (LocationManager.GPS_PROVIDER.equals(provider)) {
                            iniTimeDistance();
                            // Network updates are added alongside GPS, not in place of it; GPS
                            // stays registered.
                            HomeActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Integer.decode(min_time), Integer.decode(min_distance), HomeActivity.networkListener);
                        }
                        break;
                    default:
                        if (LocationManager.GPS_PROVIDER.equals(provider)) {
                            HomeActivity.locationManager.removeUpdates(HomeActivity.networkListener);
                        }
                        break;
                }

    }

    @Override
    public void onProviderEnabled(String provider) {
        iniTimeDistance();
        // Any provider other than gps, passive included, re-requests network updates.
        if(LocationManager.GPS_PROVIDER.equals(provider)){
            HomeActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,Integer.decode(min_time),Integer.decode(min_distance),HomeActivity.gpsListener);
        }else {
            HomeActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,Integer.decode(min_time),Integer.decode(min_distance),HomeActivity.networkListener);
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only a disabled GPS triggers a fallback; losing the network provider changes nothing.
        if(LocationManager.GPS_PROVIDER.equals(provider)){
            // 开启另一种网络或者基站定位
            iniTimeDistance();
            HomeActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,Integer.decode(min_time),Integer.decode(min_distance),HomeActivity.networkListener);
        }
    }


    // 获取最小时间和最小距离
    private void iniTimeDistance() {
        // min_distance is kept as stored, while min_time becomes, for a stored "5", the text
        // "5000".
        min_distance = Tool.getString(context, MyContance.MIN_DISTANCE, MyContance.MIN_DISTANCE_DEFAULT);
        // GPS settings store seconds; the requests take milliseconds.
        min_time = String.valueOf(Integer.decode(Tool.getString(context, MyContance.MIN_TIME, MyContance.MIN_TIME_DEFAULT)) * 1000);
    }

    /**
     * 获取Criteria匹配器，匹配定位服务
     */
    private Criteria getCriteria() {

        // Fine accuracy and low power, with speed and altitude required but not bearing;
        // getBestProvider loosens these when no enabled provider meets them.
        Criteria criteria = new Criteria();
        //设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //设置是否要求速度
        criteria.setSpeedRequired(true);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(true);
        //设置是否需要方位信息
        criteria.setBearingRequired(false);
        //设置是否需要海拔信息
        criteria.setAltitudeRequired(true);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        return criteria;
    }


}
