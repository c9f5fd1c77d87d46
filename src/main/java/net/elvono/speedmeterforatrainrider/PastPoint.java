/*
 * Holds one fix's speed in km/h and acceleration in km/h per second; MapView keys these by fix
 * time and sums them for its moving average.
 */
package net.elvono.speedmeterforatrainrider;

/**
 * 過去の位置
 */
class PastPoint {
  private float speed; // 速度
  private float acceleration; // 加速度

  public PastPoint() {
  }

  PastPoint(float speed, float acceleration) {
    setSpeed(speed);
    setAcceleration(acceleration);
  }

  void setSpeed(float speed) {
    this.speed = speed;
  }

  void setAcceleration(float acceleration) {
    this.acceleration = acceleration;
  }

  float getSpeed() {
    return speed;
  }

  float getAcceleration() {
    return acceleration;
  }
}
