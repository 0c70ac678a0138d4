package com.pelvalia.util;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

// NOT THREADSAFE - only call from one thread
public class SensorInterpreter
{	
	public static final String TAG = "SensorInterpreter";

	
	// for deltatime calculation
	private static final float NS2S = 1.0f / 1000000000.0f; // coefficient for conversion from nanoseconds to seconds
		
	//----
	// accelerometer,magnetic,gyro data

	private static long timestampGyroscope = 0;    
	
	private static float[] dataAccel = {0.0f, 0.0f, 0.0f};
	private static float[] dataAccelSmooth = {0.0f, 0.0f, 0.0f};
	private static float[] dataAccelPrev = {0.0f, 0.0f, 0.0f};
	private static float[] dataMagnetic = {0.0f, 0.0f, 0.0f};
	private static float[] dataMagneticSmooth = {0.0f, 0.0f, 0.0f};
	private static float[] dataMagneticPrev = {0.0f, 0.0f, 0.0f};
	
	//----
	// accelerometer and magnetic field -> rotation

	private static float[] rotationMatrixMagnetic = new float[16]; // from Android SensorManager
	private static float[] rotationMatrixMagneticPresmoothed = new float[16]; // from Android SensorManager, using smoothed sensor data
	private static float[] rotationMatrixMagneticSmoothed = new float[16]; // from the smoothed magnetic quaternion
	
	private static float[] quatMagneticRaw = {1,0,0,0}; // quaternion control
	private static float[] quatMagneticSmoothed = {1,0,0,0}; // quaternion control
		
	//----
	// gyroscope event -> integrate angles

	private static float[] angleGyro = {0.0f, 0.0f,0.0f}; // angle vector (radians)
	private static float dTGyro = 0.0f; // total time integrating
	
	//----
	// cumulative computer vision data

	private static double[] dataVision = {0.0,0.0,0.0,0.0};
	private static boolean quatIsValid = false; // whether the last vision event was successful
	private static double[] quatVision = {1,0,0,0}; // accumulated vision rotation
	private static float[] anglesGyro = {0.0f, 0.0f,0.0f};
	private static float[] anglesMagnetic = {0.0f, 0.0f,0.0f};
	
	private static float[] gMat = {
		1,0,0,0,
		0,1,0,0,
		0,0,1,0,
		0,0,0,1}; // 4x4 rotation matrix from the gyro angles
	
	
	//----
	// need these for matrices control

	private static float[] quatMagnetic = {1,0,0,0}; // quaternion control
	private static float[] quatGyro = {1,0,0,0}; // quaternion control
	private static float[] quatFused = {1,0,0,0}; // quaternion representing fused rotation
	private static float[] quatCandidate = {1,0,0,0}; // temporary quaternion
	private static float[] aqPrev = {1,0,0,0}; // quaternion from previous computed frame

	private static float[] aMat = {
		1,0,0,0,
		0,1,0,0,
		0,0,1,0,
		0,0,0,1}; // 4x4 fused rotation matrix
	
	private static float[] vMat = {
		1,0,0,0,
		0,1,0,0,
		0,0,1,0,
		0,0,0,1}; // 4x4 vision rotation matrix
	
	private static float[] anglesVision = {0,0,0}; // rotation euler angles derived from vision
	private static float[] quatVisionAligned = {1,0,0,0}; // vision rotation quaternion with x and y angles swapped
	private static float[] quatMagneticPresmoothed = {1,0,0,0}; // quaternion control

	/**
	 * Utility function to convert euler angles to a transform matrix. The passed angles are
	 * reordered in place.
	 *
	 * @param euler
	 * @param ma
	 */
	private static void anglesToMatrix(float[] euler,float[] ma)
	{
		//extract euler values
		float ay = euler[0];
		float ax = euler[1];
		float az = euler[2];

		//transfer it to receive correct rotations
		euler[0] = ax;
		euler[1] = az;
		euler[2] = ay;		

		AngleUtils.eulerToTransformationMatrix(euler, 2, 0, 1, true, true,false,ma);
	}



	/**
	 * Utility function to convert matrix into a euler angle (in the budda virtual camera frame / android Sensormanager.
	 *
	 * @param euler
	 * @param ma
	 */

	private static void matrixToAngles(float[] ma, float[] eulerBudda) {		
		AngleUtils.transformationMatrixToEulerZtXtY(ma, eulerBudda);
		float budda_rx = eulerBudda[0];
		float budda_ry = eulerBudda[1];
		float budda_rz = eulerBudda[2];
		// Reorders the result in place to (z, x, y).
		eulerBudda[0] = budda_rz;
		eulerBudda[1] = budda_rx; 
		eulerBudda[2] = budda_ry;
	}
	
	private static float[] getRotationMagnetic()
	{
		return rotationMatrixMagnetic;
	}
	
	private static float[] getPresmoothedRotationMagnetic()
	{
		return rotationMatrixMagneticPresmoothed;
	}
	
	/**
	 * Method which wraps getting the smoothed rotation array to avoid issues where it is changing
	 * from one thread. A reference to the passed array (or internal array if null is passed) is
	 * returned.
	 * 
	 * @param smoothedRotationMag
	 *            The array to store the smoothed magnetic rotation array in, or null to create a 
	 *            new one.
	 * @return The smoothed magnetic rotation array.
	 */
	public static float[] getSmoothedRotationMagnetic(float[] smoothedRotationMag)
	{
	    // With null, a fresh clone is returned; otherwise the caller's array, which must hold at
	    // least 16 values, is filled.
	    if(smoothedRotationMag != null)
	    {
	        // Copy the internal rotation matrix to the passed one.
	        System.arraycopy(rotationMatrixMagneticSmoothed, 0, smoothedRotationMag, 0, 
	                rotationMatrixMagneticSmoothed.length);
	    }
	    else
	    {
	        // Clone the internal one
	        smoothedRotationMag = rotationMatrixMagneticSmoothed.clone();
	    }
	    
	    return smoothedRotationMag;
	}	
	
	public static void computeSmoothedRotationMagnetic(){
		float w,d;
		
		//compute the CURRENT ROTATION MATRIX
		SensorManager.getRotationMatrix(rotationMatrixMagnetic, null, dataAccel, dataMagnetic);
		SensorManager.getRotationMatrix(rotationMatrixMagneticPresmoothed, null, dataAccelSmooth, dataMagneticSmooth);
		
		// smooth the rotation magnetic signal

		//convert to quaternion
		AngleUtils.transfMatrixToQuat(rotationMatrixMagnetic, quatMagneticRaw);
		
		//keep the scalar part of the quaternion non-negative
		if(quatMagneticRaw[0] < 0){
			for(int i=0;i<4;i++){
				quatMagneticRaw[i] = -quatMagneticRaw[i];
			}
		}
		
		//difference of the scalar parts
		if (quatMagneticSmoothed[0] > quatMagneticRaw[0]) {
			d = quatMagneticSmoothed[0] - quatMagneticRaw[0];
		} else {
			d = quatMagneticRaw[0] - quatMagneticSmoothed[0];
		}

		// The blend weight grows with the scalar difference and is clamped to [0.0002, 1]. A
		// difference of 0.05 gives w=0.2, so large jumps are followed quickly and tiny jitter is
		// almost ignored.
		w = Math.max(0.0002f, Math.min(1.0f, 4.0f * d));
		
		for(int i=0;i<4;i++){
			quatMagneticSmoothed[i] = w * quatMagneticRaw[i] + (1.0f - w) * quatMagneticSmoothed[i];
		}
		Quaternion.normalize(quatMagneticSmoothed);
	
		//now convert back to matrix
		AngleUtils.quatToTransfMatrix(quatMagneticSmoothed, rotationMatrixMagneticSmoothed);
	}
	//---------
	// computes fused rotation by combining gyro and magnetic field signal

	public static float[] computeFusedRotationGyro(float[] aMatNext){
		
		//put the correct rotation into anglesGyro 
		System.arraycopy(angleGyro, 0, anglesGyro, 0, angleGyro.length);
		float ax = anglesGyro[0];
		float ay = anglesGyro[1];
		float az = anglesGyro[2];

		//transfer it to receive correct rotations
		anglesGyro[0] = -az;
		anglesGyro[1] = -ax;
		anglesGyro[2] = ay;	
		
		//create matrix from euler angles into gMat
		anglesToMatrix(anglesGyro,gMat);
		
		// --------------------------------------------------
		// now compute fusion with magnetic vector
		
		//convert gMat to quat
		AngleUtils.transfMatrixToQuat(gMat,quatGyro);

		//now get getRotationMagnetic() -> quat
		AngleUtils.transfMatrixToQuat(getRotationMagnetic(),quatMagnetic);
		
		// Weight given to the gyro-propagated rotation; the remaining 0.005 pulls the result
		// toward the magnetic rotation each call, limiting gyro drift.
		float fc = 0.995f;
		
		// quat_fused_candidate = quat_fused * gryo_q
		Quaternion.multiply(quatFused, quatGyro, quatCandidate);		
		Quaternion.normalize(quatCandidate);
		
		//sign may be flipped, check sign has same sign and make consistent
		float dot = quatCandidate[0]*quatMagnetic[0]+ 
					quatCandidate[1]*quatMagnetic[1]+
					quatCandidate[2]*quatMagnetic[2]+
					quatCandidate[3]*quatMagnetic[3];
		// A negative dot product means the candidate lies in the opposite hemisphere from the
		// magnetic quaternion. Negating it makes the 0.995/0.005 blend interpolate along the short
		// path.
		if (dot < 0){
			for(int i=0;i<4;i++){
				quatCandidate[i] = -quatCandidate[i];
			}				
		}
		
		// blend the candidate with the magnetic rotation
		for(int i=0;i<4;i++){
			quatFused[i] = fc * quatCandidate[i] + (1.0f-fc) * quatMagnetic[i];
		}
		Quaternion.normalize(quatFused);
		
		//reset accumulated gyro angles to zero
		resetGyroState();

		AngleUtils.quatToTransfMatrix(quatFused, aMat);
		
		if(aMatNext != null)
		{
			System.arraycopy(aMat, 0, aMatNext, 0, aMat.length);
		}
		else
		{
			// With null, a clone is returned so the caller never shares aMat.
			aMatNext = aMat.clone();
		}
		
		return aMatNext;
	}
	
	public static float[] computeFusedRotationVision(float[] aMatNext){
		
		AngleUtils.transfMatrixToQuat(getPresmoothedRotationMagnetic(),quatMagneticPresmoothed);
		AngleUtils.transfMatrixToQuat(getRotationMagnetic(),quatMagnetic);
		
		// discard vision data whose accumulated rotation is larger than 15 degrees
		if (quatIsValid){
			// Maps the vision quaternion's scalar part to degrees: 114.59... is 2*180/pi, so
			// w=cos(theta/2) gives theta in degrees. The min(1.0, ...) keeps acos from returning
			// NaN when rounding pushes w slightly above 1.
			double angle = 114.59155902616465 * Math.acos(Math.min(1.0,quatVision[0]));
			if(angle > 15){
				quatIsValid = false;
			}
		}
		
		float[] iQuatGyro={0,0,0,0};
		Quaternion.inverse(quatFused,iQuatGyro);
		// Relative rotation from the fused to the presmoothed magnetic orientation, stored in
		// quatGyro as scratch; its angle measures how far fusion has drifted.
		Quaternion.multiply(quatMagneticPresmoothed, iQuatGyro, quatGyro);
		
		// angle between the presmoothed magnetic and the fused rotation (radians)
		float f = 2.0f * (float)Math.acos(Math.min(1.0f,quatGyro[0]));
		
		// if nan, reset the fused rotation to the magnetic rotation
		if (Double.isNaN((double)f)){
			freezeRotationMagnetic();
			f = 0;
		}
		
		if (quatIsValid){			
			
			for(int i=0;i<4;i++){
				quatVisionAligned[i] = (float) quatVision[i];
			}
			
			AngleUtils.quatToTransfMatrix(quatVisionAligned, vMat);
			AngleUtils.transformationMatrixToEuler(vMat,0, 1, 2, anglesVision);
			
			//swap x,y
			float ax = anglesVision[0];
			float ay = anglesVision[1];
			float az = anglesVision[2];
			anglesVision[0] = ay;
			anglesVision[1] = ax;
			anglesVision[2] = az;
			
			AngleUtils.eulerToTransformationMatrix(anglesVision,0,1,2,false,false,false,vMat);
			AngleUtils.transfMatrixToQuat(vMat,quatVisionAligned);
			
			
			//compute scaling for convergence
			float alpha_min = 0.8f;
			float alpha_max = 0.99f;
			// Trust in the fused path drops once the drift angle exceeds 0.05 rad. For example,
			// f=0.15 gives alpha 0.89; the clamp keeps alpha within [0.8, 0.99].
			float alpha = alpha_max - Math.max(0.0f, f - 0.05f);
			float alpha_clamped = Math.max(alpha_min, Math.min(alpha_max, alpha));
			
			// vision rotation angle in degrees
			double fVisionAngle = 114.59155902616465 * Math.acos(Math.min(1.0, quatVisionAligned[0]));
			double falphaVision_min = 0.05;
			double falphaVision_max = 1.0; 
			double falphaVision_trans = 0.6;
			// Vision weight scales with vision rotation in degrees: 1 degree gives 0.6, and
			// anything at or above about 1.67 degrees saturates at 1.0; the floor is 0.05.
			float falphaVision =(float) Math.max(falphaVision_min, Math.min(falphaVision_max,
					falphaVision_trans * fVisionAngle));
			
			//quatCandidate = quatFused * quatVisionAligned
			Quaternion.multiply(quatFused, quatVisionAligned, quatCandidate);		
			Quaternion.normalize(quatCandidate);
			
			
			Quaternion.canonicalizeSign(quatCandidate, quatMagnetic);
			for(int i=0;i<4;i++){
				quatCandidate[i] = (float) (alpha_clamped * quatCandidate[i] + (1.0f - alpha_clamped) * quatMagnetic[i]);
			}
			Quaternion.normalize(quatCandidate);
			
			Quaternion.canonicalizeSign(aqPrev, quatCandidate);
			for(int i=0;i<4;i++){
				quatFused[i] = (float) (falphaVision * quatCandidate[i] + (1.0f - falphaVision) * aqPrev[i]);
			}
			Quaternion.normalize(quatFused);
			
			//set aqPrev = aqCur
			System.arraycopy(quatFused, 0, aqPrev, 0, quatFused.length);
			
			// Accumulated vision rotation has been consumed, so it restarts at identity.
			resetVisionState();
			
		}
		else {
			
			float threshold_alpha = 0.05f;
			float drift_alpha =  0.85f;
			float drift_alpha_min = 0.4f;
			// Without valid vision data, the fused orientation is pulled toward the magnetic
			// rotation more strongly as drift grows. For example, f=0.2 gives 0.85-0.45=0.4, which
			// is the floor.
			float angleErr = 3.0f * Math.max(0.0f, f - threshold_alpha);
			float alpha = drift_alpha - angleErr;
			float alpha_clamped = Math.max(drift_alpha_min, Math.min(drift_alpha, alpha));
			
			//swap if necessary and blend
			Quaternion.canonicalizeSign(aqPrev, quatMagnetic);
			for(int i=0;i<4;i++){
				quatFused[i] = (float) (alpha_clamped * aqPrev[i] + (1.0f - alpha_clamped) * quatMagnetic[i]);
			}			
			Quaternion.normalize(quatFused);
			
			// This replaces the aqPrev array rather than copying into it, unlike the vision
			// branch.
			aqPrev = (float[]) quatFused.clone();
			
			resetVisionState();
		}
			
		
		//now convert quaternion back into matrix
		AngleUtils.quatToTransfMatrix(quatFused, aMat);		
		
		if(aMatNext != null)
		{
			System.arraycopy(aMat, 0, aMatNext, 0, aMat.length);
		}
		else
		{
			// Unlike computeFusedRotationGyro, a null argument returns the internal aMat itself.
			// Later calls overwrite it.
			aMatNext = aMat;
		}
		
		return aMatNext;
	}

	
	//--------------------
	// callbacks
	
	public static void freezeRotationMagnetic()
	{
		SensorManager.getOrientation(rotationMatrixMagnetic, anglesMagnetic);
		
		//freeze the magnetic rotation
		anglesToMatrix(anglesMagnetic,aMat);
		
		//copy aMat into quat_fused
		AngleUtils.transfMatrixToQuat(aMat,quatFused);
		
		//copy current quat as previous quat
		System.arraycopy(quatFused, 0, aqPrev, 0, quatFused.length);
	}

	public static void resetGyroState(){		
		//angle is integration - so need to set it to zero
		dTGyro = 0.0f;
		
		angleGyro[0] = 0.0f;
		angleGyro[1] = 0.0f;
		angleGyro[2] = 0.0f;
	}
	
	public static void resetVisionState(){
		quatVision[0] = 1.0f;
		quatVision[1] = 0.0;
		quatVision[2] = 0.0;
		quatVision[3] = 0.0;
	}
	
	//incoming raw data
	//==================================
	
	//called whenever we get an accelerometer event
	//	=> raw signal to smooth
	public static void accelerometerEvent(SensorEvent event)
	{
		float alpha;
		
		System.arraycopy(event.values, 0, dataAccel, 0, event.values.length);		
		
		alpha = 0.666f;
		for(int i =0;i<3;i++){
			dataAccelSmooth[i] = alpha *  dataAccel[i] + (1-alpha) * dataAccelPrev[i];
		}
		
		// This aliases dataAccelPrev to the smoothed array, so from here on the previous value is
		// always the last smoothed output.
		dataAccelPrev = dataAccelSmooth;
	}
	
	//when we get magnetic event
	//	=> raw signal to smooth
	public static void magneticFieldEvent(SensorEvent event)
	{
		float alpha;
		
		System.arraycopy(event.values, 0, dataMagnetic, 0, event.values.length);
		
		alpha = 0.666f;
		for(int i =0;i<3;i++){
			dataMagneticSmooth[i] = alpha * dataMagnetic[i] + (1-alpha) * dataMagneticPrev[i];
		}
		// Same aliasing as the accelerometer path: the previous value becomes the smoothed array
		// itself.
		dataMagneticPrev = dataMagneticSmooth;
	}
	
	//we get gyro event
	//	=> integrate angular speed into angles
	public static void gyroscopeEvent(SensorEvent event)
	{
        float dSentinel;
		// The first event only records a timestamp, because there is no interval to integrate yet.
		// A timestamp of exactly 0 also skips integration.
		if (timestampGyroscope != 0) {
            // Nanosecond timestamps are held in a long; the difference converted to seconds is
            // the integration step.
            dSentinel = (event.timestamp - timestampGyroscope) * NS2S;
            angleGyro[0] += event.values[0] * dSentinel;
            angleGyro[1] += event.values[1] * dSentinel;
            angleGyro[2] += event.values[2] * dSentinel;
            //time
            dTGyro += dSentinel;

        }
        timestampGyroscope = event.timestamp;

    }
	
	//we get vision event
	//	=> accumulate the vision rotation
	public static void visionEvent(
			double[] quat,
			long timestamp,
			boolean validState){
		
		System.arraycopy(quat, 0, dataVision, 0, quat.length);
		Quaternion.normalize(dataVision);
		
		
		// Prepends each incoming vision rotation to the accumulated one; the accumulation stays
		// until resetVisionState.
		Quaternion.multiply(dataVision, quatVision, quatVision);		
		Quaternion.normalize(quatVision);
		
		// Only the latest event's validity counts, even though rotation accumulates across events.
		quatIsValid = validState;
		
	}
	
	//when we get light event
	public static void lightEvent(SensorEvent event){
		
		float lightLevel = event.values[0];
		
		Log.d(TAG,"LIGHT LEVEL = "+lightLevel);
	}
	
	//================ end incoming raw data
	
}
